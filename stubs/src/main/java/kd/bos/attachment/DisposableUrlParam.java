/* Stand-in for the form platform: the parameters of a one-time download link. */
package kd.bos.attachment;

public class DisposableUrlParam {
    private Object pkId;
    private String path;
    private String entityNum;
    private String permItem;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }
}
