/*
 * Result bean for an account's binding state. For each of the two providers, a flag says whether
 * it is bound and a string holds its nickname.
 */
package com.evdavan.sdk.bean;

/**
 * 绑定信息实体
 */
public class BindInfo extends BaseResult {

    /**
     * 是否绑定了新浪微博
     */
    private boolean isSinaBind;
    /**
     * 新浪微博昵称
     */
    private String sinaNickname;

    /**
     * 是否绑定了qq
     */
    private boolean isQQBind;
    /**
     * qq昵称
     */
    private String qqNickName;

    /**
     * The flags start false and the nicknames null until the setters run.
     */
    public BindInfo() {
    }

    public boolean isSinaBind() {
        return isSinaBind;
    }

    public void setSinaBind(boolean isSinaBind) {
        this.isSinaBind = isSinaBind;
    }

    public boolean isQQBind() {
        return isQQBind;
    }

    public void setQQBind(boolean isQQBind) {
        this.isQQBind = isQQBind;
    }

    public String getSinaNickname() {
        return sinaNickname;
    }

    public void setSinaNickname(String sinaNickname) {
        this.sinaNickname = sinaNickname;
    }

    public String getQQNickName() {
        return qqNickName;
    }

    public void setQQNickName(String qqNickName) {
        this.qqNickName = qqNickName;
    }

    @Override
    public String toString() {
        // Only these four fields are printed, not any of BaseResult's. A null nickname shows as
        // 'null' inside the quotes.
        return "BindInfo{" +
				"isSinaBind=" + isSinaBind +
				", sinaNickname='" + sinaNickname + '\'' +
				", isQQBind=" + isQQBind +
				", qqNickName='" + qqNickName + '\'' +
				'}';
    }
}
