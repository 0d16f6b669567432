/*
 * Listener the stamp controller calls with store IDs, sound codes and pattern points.
 */
package com.mimerex.stamp;

import android.graphics.PointF;

public interface MimeRexStampInterface {
    void callbackSound(String code);
    void callbackSound(String code, String storeId);
    void callbackStoreID(String storeId);
    void confirmPattern(PointF point);
}
