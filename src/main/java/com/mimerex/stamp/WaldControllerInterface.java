/*
 * Receives a flag saying whether confirmation is in progress.
 */
package com.mimerex.stamp;

public interface WaldControllerInterface {
    void setIsConfirming(boolean confirming);
}
