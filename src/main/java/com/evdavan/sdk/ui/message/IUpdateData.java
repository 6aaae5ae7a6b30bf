/*
 * Contract for a row view that redraws itself from one Message.
 */
package com.evdavan.sdk.ui.message;

import com.evdavan.sdk.bean.Message;

public interface IUpdateData {
    
    public void updateData(Message data);
}
