package com.mivorio.dev94794.app96303;

public interface TimedSource {
    boolean isReadyAt(long now);
    void setPosition(long positionUs);
}
