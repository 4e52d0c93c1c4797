/*
 * Holds text and icon settings for an expanded text notification and turns them into a
 * NotificationCompat BigTextStyle on demand. Values arrive through a constructor or setters.
 * createBigTextStyle then copies each non-null text onto a new style and passes the small icon id
 * and big icon bitmap, when present, to MelrerelManager.
 */
package com.melrerel.push.notificationbuilder;

import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat.BigTextStyle;

import com.melrerel.MelrerelManager;

public class BigTextStyleNotificationBuilder {

    CharSequence bigContentTitle;
    CharSequence summaryText;
    /**
     * A value of -1 means no small icon, so createBigTextStyle registers none.
     */
    private int smallIconId;
    private Bitmap bigIcon;

    /**
     * Passing -1 as smallIconId or null as bigIcon makes createBigTextStyle register nothing for
     * that icon.
     */
    public BigTextStyleNotificationBuilder(CharSequence bigContentTitle, CharSequence summaryText, int smallIconId, Bitmap bigIcon) {
        setSmallIconId(smallIconId);
        setBigIcon(bigIcon);
        this.bigContentTitle = bigContentTitle;
        this.summaryText = summaryText;
    }

    public BigTextStyleNotificationBuilder(CharSequence bigContentTitle, CharSequence summaryText) {
        this.bigContentTitle = bigContentTitle;
        this.summaryText = summaryText;
        this.smallIconId = -1;
        this.bigIcon = null;
    }

    /**
     * Both texts and bigIcon stay null here, so a style built before any setter call has no title
     * or summary and registers no icon.
     */
    public BigTextStyleNotificationBuilder() {
        this.smallIconId = -1;
    }

    public CharSequence getBigContentTitle() {
        return bigContentTitle;
    }

    public void setBigContentTitle(CharSequence bigContentTitle) {
        this.bigContentTitle = bigContentTitle;
    }

    public CharSequence getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(CharSequence summaryText) {
        this.summaryText = summaryText;
    }

    /**
     * Create and return a big text style by given arguments in constructor
     */
    public BigTextStyle createBigTextStyle() {

        // Besides returning the style, this registers icons with MelrerelManager, so every call has
        // a side effect.
        BigTextStyle bigTextStyle = new BigTextStyle();
        // Null texts are skipped, so the style keeps its own defaults instead of receiving null.
        if (summaryText != null) {
            bigTextStyle.setSummaryText(summaryText);
        }

        if (bigContentTitle != null) {
            bigTextStyle.setBigContentTitle(bigContentTitle);
        }
        // Any id other than -1 is passed on, including 0 and other negative values.
        if(smallIconId != -1){
            MelrerelManager.setSmallIconResourceId(getSmallIconId());
        }
        // The big icon is never set on the returned style. It only reaches MelrerelManager.
        if(bigIcon != null){
            MelrerelManager.setBigIconResourceId(getBigIcon());
        }
        return bigTextStyle;
    }

    int getSmallIconId() {
        return smallIconId;
    }

    /**
     * This setter is package-private, so only classes in this package can change the small icon
     * after construction.
     */
    void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }

    public Bitmap getBigIcon() {
        return bigIcon;
    }

    public void setBigIcon(Bitmap bigIcon) {
        this.bigIcon = bigIcon;
    }

}
