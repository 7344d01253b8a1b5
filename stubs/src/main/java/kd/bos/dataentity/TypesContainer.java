/* Stand-in for the form platform: finds a class by its name. */
package kd.bos.dataentity;

public final class TypesContainer {
    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No class " + className, e);
        }
    }
}
