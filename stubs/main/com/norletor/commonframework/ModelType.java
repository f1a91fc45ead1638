// Stand-in for the common framework's display model types and their platform predicates.
package com.norletor.commonframework;

public enum ModelType {
    iQM995,
    iQH811,
    iQV811,
    iQAMx,
    iQScaler;

    public boolean isPlatform995() {
        return this == iQM995;
    }

    public boolean isAMx() {
        return this == iQAMx;
    }

    public boolean isPlatform811() {
        return this == iQH811 || this == iQV811;
    }

    public boolean isScalerBoard() {
        return this == iQScaler;
    }
}
