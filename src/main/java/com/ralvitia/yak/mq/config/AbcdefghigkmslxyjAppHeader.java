/*
 * AppHeader subclass adding one string property, feng, which defaults to "feng" and has a getter
 * and setter.
 */
package com.ralvitia.yak.mq.config;

import cn.renberia.rmb.message.AppHeader;

public class AbcdefghigkmslxyjAppHeader extends AppHeader {
    
    private String feng = "feng";

    public String getFeng() {
        return feng;
    }

    public void setFeng(String feng) {
        this.feng = feng;
    }

    
}
