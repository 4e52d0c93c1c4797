package com.melrerel.push.notificationbuilder;

import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat.BigPictureStyle;

import com.melrerel.MelrerelManager;

/**
 * Holds the parts of a big-picture notification style. Any part left null is not applied when the
 * style is built, so the style keeps its own default for it.
 */
public class BigPictureStyleNotificationBuilder {

    Bitmap bigLargeIcon;
    Bitmap bigPicture;
    CharSequence bigContentTitle;
    CharSequence summaryText;
    int smallIconId;

    public Bitmap getBigLargeIcon() {
        return bigLargeIcon;
    }

    public void setBigLargeIcon(Bitmap bigLargeIcon) {
        this.bigLargeIcon = bigLargeIcon;
    }

    public Bitmap getBigPicture() {
        return bigPicture;
    }

    public void setBigPicture(Bitmap bigPicture) {
        this.bigPicture = bigPicture;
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

   public BigPictureStyleNotificationBuilder(Bitmap bigLargeIcon, Bitmap bigPicture,
           CharSequence bigContentTitle, CharSequence summaryText) {
        this.bigLargeIcon = bigLargeIcon;
        this.bigPicture = bigPicture;
        this.bigContentTitle = bigContentTitle;
        this.summaryText = summaryText;
        // -1 means no small icon was given. createBigPictureStyle then registers none with
        // MelrerelManager.
        smallIconId = -1;
    }

    public BigPictureStyleNotificationBuilder(Bitmap bigLargeIcon, Bitmap bigPicture,  CharSequence bigContentTitle, CharSequence summaryText, int smallIconId) {
        this.bigLargeIcon = bigLargeIcon;
        this.bigPicture = bigPicture;
        this.bigContentTitle = bigContentTitle;
        this.summaryText = summaryText;
        this.smallIconId = smallIconId;
    }

    public BigPictureStyleNotificationBuilder() {
        smallIconId = -1;
    }

    /**
     * Create and return a big picture style by given arguments in constructor
     * @return {@link BigPictureStyle}
     */
    public BigPictureStyle createBigPictureStyle() {
        // Each call returns a new style, but it also registers icons with MelrerelManager. Building
        // a style therefore changes state beyond the returned object.
        BigPictureStyle bigPictureStyle = new BigPictureStyle();
        if (bigLargeIcon != null) {
            bigPictureStyle.bigLargeIcon(bigLargeIcon);
            // The same bitmap goes both on the style and to MelrerelManager.
            MelrerelManager.setBigIconResourceId(bigLargeIcon);
        }
        if (bigPicture != null) {
            bigPictureStyle.bigPicture(bigPicture);
        }
        if (bigContentTitle != null) {
            bigPictureStyle.setBigContentTitle(bigContentTitle);
        }
        if (summaryText != null) {
            bigPictureStyle.setSummaryText(summaryText);
        }
        // Only -1 counts as unset. Any other value, 0 included, is registered as the small icon.
        if(smallIconId != -1){
            MelrerelManager.setSmallIconResourceId(smallIconId);
        }
        return bigPictureStyle;
    }

    int getSmallIconId() {
        return smallIconId;
    }

    void setSmallIconId(int smallIconId) {
        this.smallIconId = smallIconId;
    }
}
