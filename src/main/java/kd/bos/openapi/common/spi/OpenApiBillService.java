/*
 * Tells whether the open platform's billing is switched on.
 */
package kd.bos.openapi.common.spi;

public interface OpenApiBillService {
    boolean getBillEnabled();
}
