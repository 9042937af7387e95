/*
 * Supplies the rows of a settings list and draws each position with its own content, read from the
 * shared settings store. getView reuses row views through a ViewHolder kept in the view tag, then
 * fills the title, value text, icon and arrow for that position. setSelectItem records one
 * highlighted position, which is compared with the row id during binding. The new selection shows
 * only when rows are bound again, for example after notifyDataSetChanged. The row count follows
 * the label array, while what each row shows comes from the switch on position.
 */
package tw.com.pelvevan.embedded.WorldConnect;

import android.content.Context;
import android.content.res.Resources;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.pelvevan.embedded.WorldConnect.settings.MySettings;

/**
 * Adapter for the settings list; each position maps to a fixed row: 0 is language, 1 is
 * account, 2 environmental protection and 3 door bell.
 */
public class SettingItemAdapter extends BaseAdapter {
    private final String TAG = "SettingItemAdapter";
    private final boolean Debug = false;
    private Context context;
    private Resources resources;
    LayoutInflater inflater;
    private String[] settingItems;
    /**
     * Position of the highlighted row; an int field starts at 0, so the language row shows as
     * selected until setSelectItem is called.
     */
    private int select_item;

    public SettingItemAdapter(Context context, String[] settingItems) {
        this.context = context;
        this.settingItems = settingItems;
        this.resources = this.context.getResources();
        inflater = LayoutInflater.from(this.context);
    }

    public void setSelectItem(int item){
        this.select_item = item;
    }

    public int getCount() {
        // Only the array's length matters here: null gives zero rows, and with more than four
        // entries the extra positions match no case below.
        return (null != settingItems) ? settingItems.length : 0;
    }

    public Object getItem(int i) {
        // Rows carry no item object, so callers get null and must work from the position.
        return null;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View cView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row inflates the layout once and caches its child views in a holder stored as
        // the view's tag; a recycled row takes the holder back from the tag, so the lookups happen
        // once per view.
        if (cView == null) {
            cView = inflater.inflate(R.layout.listview_setting, parent, false);
            holder = new ViewHolder();

            holder.background = (PercentRelativeLayout) cView.findViewById(R.id.background_settinglist);

            holder.itemIcon = (ImageView) cView.findViewById(R.id.optionicon_settinglist);
            holder.itemName = (TextView) cView.findViewById(R.id.optiontitle_settinglist);

            holder.settingValue = (TextView) cView.findViewById(R.id.optionstatus_settinglist);

            holder.arrowIcon = (ImageView) cView.findViewById(R.id.arrowicon_settinglist);

            cView.setTag(holder);
        } else {
            holder = (ViewHolder) cView.getTag();
        }

        // Equal to the position, because getItemId returns i unchanged; this is the value compared
        // with select_item.
        int SetListItem = (int) getItemId(i);

        switch (i) {
            case 0:
                // Language init
                holder.itemName.setText(R.string.language);
                holder.itemName.setTextColor(resources.getColorStateList(R.color.setting_gray));
                // The stored language name picks the value text: English and Traditional_Chinese
                // must match exactly, and any other stored value shows simplified Chinese.
                String Sys_Language = MySettings.sharedInstance().getString("Language");
                if (Sys_Language.equals("English")) {
                    holder.settingValue.setText(R.string.english);
                } else if (Sys_Language.equals("Traditional_Chinese")) {
                    holder.settingValue.setText(R.string.traditional_chinese);
                } else {
                    holder.settingValue.setText(R.string.simplified_chinese);
                }
                holder.arrowIcon.setBackgroundResource(R.drawable.rowarrowicon);
                // The selected row gets the hover icon, white value text and a hidden arrow; the
                // other branch sets each of these back, so a recycled view does not keep the
                // highlighted look.
                if (SetListItem == select_item) {
                    holder.itemIcon.setImageResource(R.drawable.languageicon_hover);
                    holder.settingValue.setTextColor(resources.getColorStateList(R.color.white));
                    holder.arrowIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.itemIcon.setImageResource(R.drawable.languageicon_normal);
                    holder.settingValue.setTextColor(resources.getColorStateList(R.color.setting_normal));
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                // Account init
                holder.itemName.setText(R.string.account);
                holder.itemName.setTextColor(resources.getColorStateList(R.color.setting_gray));
                holder.settingValue.setText(R.string.account_setting);
                holder.arrowIcon.setBackgroundResource(R.drawable.rowarrowicon);
                if (SetListItem == select_item) {
                    holder.itemIcon.setImageResource(R.drawable.flooricon);
                    holder.settingValue.setTextColor(resources.getColorStateList(R.color.white));
                } else {
                    holder.itemIcon.setImageResource(R.drawable.flooricon_hover_phonebook);
                    holder.settingValue.setTextColor(resources.getColorStateList(R.color.setting_normal));
                }
                break;
            case 2:
            // Rows 2 and 3 share one branch and differ only in title and settings key; the second
            // argument passed to getBoolean is i == 3, so it is true for the door bell row and
            // false for the environmental protection row.
            case 3:
                // Environmental protection and door bell, on or off
                holder.itemName.setText(i == 2 ? R.string.emp_title : R.string.welcome_ringtone);
                holder.itemName.setTextColor(resources.getColorStateList(R.color.setting_gray));
                boolean on = MySettings.sharedInstance().getBoolean(i == 2 ? "Environmental Protection" : "Door Bell", i == 3);
                holder.settingValue.setText(on ? R.string.status_on : R.string.status_off);
                holder.settingValue.setTextColor(resources.getColorStateList(SetListItem == select_item ? R.color.white : R.color.setting_normal));
                // These rows show no icon; clearing the drawable removes one left by a recycled
                // view from rows 0 or 1.
                holder.itemIcon.setImageDrawable(null);
                holder.arrowIcon.setBackgroundResource(R.drawable.rowarrowicon);
                break;
        }

        return cView;
    }

    static class ViewHolder {
        PercentRelativeLayout background;
        ImageView itemIcon;
        TextView itemName;
        TextView settingValue;
        ImageView arrowIcon;
    }
}
