/*
 * Callbacks to pass a command, read the next command and its time, flush writes and read received
 * bytes.
 */
package com.minonex.liao.module;

public interface ContinentalKlineListener {
    void setCMD(byte[] cmd);
    byte[] getNexCmd();
    long getNextTime();
    void setNextTime(long nextTime);
    void flushWriteQueue();
    byte[] getRxValue();
    void setNotKLine(String toStr);
    boolean isCypress();
}
