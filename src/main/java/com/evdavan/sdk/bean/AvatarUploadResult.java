/*
 * Adds the new avatar's URL to the platform result of an upload.
 */
package com.evdavan.sdk.bean;

/**
 * Answer of the avatar upload: the URL of the new avatar on success.
 */
public class AvatarUploadResult extends BaseResult<Object> {

    private String avatar;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
