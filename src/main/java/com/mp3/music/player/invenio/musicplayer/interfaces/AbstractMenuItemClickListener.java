package com.mp3.music.player.invenio.musicplayer.interfaces;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.HasMenuItemActivity;
import com.mp3.music.player.invenio.musicplayer.models.Entity;
import com.mp3.music.player.invenio.musicplayer.models.EntityUtils;
import com.mp3.music.player.invenio.musicplayer.utils.ListHolder;
import com.mp3.music.player.invenio.utils.CustomToast;
import com.mp3.music.player.invenio.utils.Utils;

/**
 * Handles popup-menu clicks for one entity. Returning true tells the menu the click was consumed.
 * Paid actions check billing first and show the pro-version prompt when that check fails.
 */
public abstract class AbstractMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    protected boolean fullFunctionality = true;
    protected HasMenuItemActivity context;

    protected Entity entity;
    protected RingtoneApplication appInstance;

    /**
     * When fullFunctionality is false, conversion, tag edit and edit show a toast instead of
     * running.
     */
    public AbstractMenuItemClickListener(HasMenuItemActivity context, Entity entity, boolean fullFunctionality) {
        this.context = context;
        this.entity = entity;
        this.fullFunctionality = fullFunctionality;
        appInstance = RingtoneApplication.getApplicationInstance();
    }

    public AbstractMenuItemClickListener(HasMenuItemActivity context, Entity entity) {
        this(context, entity, true);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.menu_change_image:
                changeEntityImage();
                return true;
            case R.id.menu_assign_to:
                // If showContentByBillingInfo returns false, the purchase prompt is shown in place
                // of the action.
                if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                    context.askToBuyProVersion();
                } else {
                    assignTo();
                }
                return true;
            case R.id.menu_rename:
                // Rename runs only when the entity can be written right away. Otherwise
                // dealWithEntity requests access and nothing else happens on this click. With no
                // return here, execution continues into the next case and returns true.
                if (dealWithEntity(itemID)) {
                    renameEntity();
                }
            case R.id.menu_lyrics:
                return true;
            case R.id.menu_format_conversion:
                if (fullFunctionality) {
                    if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                        context.askToBuyProVersion();
                        return true;
                    } else {
                        // The converter takes a list, so the single entity is wrapped in one.
                        ListHolder audios = new ListHolder();
                        audios.add(entity);
                        context.callAudioConverterActivity(audios);
                    }
                } else {
                    CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_tag_edit:
                if (fullFunctionality) {
                    if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                        context.askToBuyProVersion();
                    } else {
                        callTagEditActivity();
                    }
                } else {
                    CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.menu_edit:
                if (fullFunctionality) {
                    if (!RingtoneApplication.getApplicationInstance().showContentByBillingInfo()) {
                        context.askToBuyProVersion();
                    } else {
                        callAudioEditActivity();
                    }
                } else {
                    CustomToast.makeText(context, context.getCustomString(R.string.msg_need_full_application), Toast.LENGTH_LONG).show();
                }
                return true;
        }
        return false;
    }

    private void assignTo() {
    }

    private void changeEntityImage() {
    }

    private void renameEntity() {
    }

    private void callTagEditActivity() {
    }

    private void callAudioEditActivity() {
    }

    /**
     * Returns true when the entity can be written now: its path is writable, or no document
     * permission is needed. Otherwise it stores the entity in the application, asks for SD card
     * write access, and returns false.
     */
    protected boolean dealWithEntity(int type) {
        boolean flag = false;
        Entity localEntity = entity;
        if (EntityUtils.getInstance().hasWritablePath(localEntity)) {
            flag = true;
        } else {
            if (Utils.needDocumentPermission()) {
                appInstance.setTempEntity(localEntity, 5);
                context.getSdcardWrittableUri();
            } else {
                flag = true;
            }
        }
        return flag;
    }
}
