/*
 * Fills a list with contact rows, each with a switch that turns that contact on or off.
 * setSpecials must be called first: it takes the caller's list, appends one empty placeholder
 * entry and copies everything into the adapter. getView draws the last position as a dummy row and
 * every other position as a contact row bound through a ViewHolder. Flipping a switch first hides
 * the undo bar when the context is a SmartSilenceManagerActivity. It then recolours the name,
 * saves the state through DataManager and copies it onto the entity.
 */
package com.brasaren.alarm.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasaren.alarm.activities.SmartSilenceManagerActivity;
import com.brasaren.alarm.entities.ContactEntity;
import com.brasaren.alarm.utils.DataManager;
import com.brasaren.alarm.utils.HdUndoBar;
import com.brasaren.alarmdock.R;
import com.brasaren.utils.SonrViewUtils;

import java.util.ArrayList;

public class SsListAdapter extends ArrayAdapter<ContactEntity> {

    private LayoutInflater mInflater;
    private ArrayList<ContactEntity> contacts;
    private Context mContext;

    public SsListAdapter(Context context) {
        super(context, 0, new ArrayList<ContactEntity>());
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Rebuilds the adapter's items from contacts. It relies on setSpecials having set contacts.
     */
    private void refresh() {
        clear();
        for (ContactEntity member : contacts) {
            add(member);
        }
    }

    public void setSpecials(ArrayList<ContactEntity> team) {
        // The list is kept by reference, so the placeholder added next also lands in the caller's
        // list.
        contacts = team;
        // trailing placeholder entry, rendered as a dummy row
        contacts.add(new ContactEntity());
        refresh();
    }

    class ViewHolder {
        private TextView        name;
        private TextView        number;
        private ImageView       photo;
        private CompoundButton  mSwitch;
    }


    /**
     * No row is selectable as a list item; the only interaction is the switch inside contact rows.
     */
    @Override
    public boolean isEnabled(int position) {

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The placeholder is always the last entry, so the final position gets the dummy layout
        // instead of a contact row.
        if (position == contacts.size() - 1) {
            convertView = mInflater.inflate(R.layout.dummy_list_item, null);
            // The id -1 marks a dummy view, which carries no ViewHolder tag, so it is never reused
            // as a contact row.
            convertView.setId(-1);
        }
        else {
            ContactEntity entity = getItem(position);
            // A recycled dummy view has no holder tag, so it is replaced by a fresh contact layout
            // instead of being cast.
            if (convertView == null || (convertView != null && convertView.getId() == -1)) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.contact_list_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.contactName);
                holder.number = (TextView) convertView.findViewById(R.id.contactNumber);
                holder.mSwitch = (CompoundButton) convertView.findViewById(R.id.togglebutton);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                // Dims the number and actions area to half opacity.
                SonrViewUtils.setAlpha(convertView.findViewById(R.id.numberAndActions), 0.5f);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(entity.getName());
            holder.number.setText(PhoneNumberUtils.formatNumber(entity.getNumber()));
            Bitmap bm = entity.getPhoto();
            if (bm == null) {
                holder.photo.setImageResource(R.drawable.picture_unknown);
            } else {
                holder.photo.setImageBitmap(bm);
            }
            if (entity.getEnabled()) {
                holder.name.setTextColor(getContext().getResources().getColor(R.color.base_text_color));
            }
            else {
                holder.name.setTextColor(getContext().getResources().getColor(R.color.gray_text_color));
            }
            // Detaches the previous listener, which may belong to another entity, so setting the
            // state below does not write that entity's data.
            holder.mSwitch.setOnCheckedChangeListener(null);
            holder.mSwitch.setChecked(entity.getEnabled());
            // A new listener on every bind ties the reused switch to this row's current entity,
            // since holders move between positions. It is set after setChecked, which then
            // reaches no listener.
            holder.mSwitch.setOnCheckedChangeListener(new checkChangedListenr(holder, entity));

            // The view id becomes the contact's id. This also clears any -1 mark on this view.
            convertView.setId(entity.getId());
        }

        return convertView;
    }

    /**
     * Handles a user flip of one row's switch, holding the holder and entity current at bind time.
     */
    private class checkChangedListenr implements CompoundButton.OnCheckedChangeListener {

        private ViewHolder holder;
        private ContactEntity entity;

        public checkChangedListenr(ViewHolder holder, ContactEntity entity) {
            this.holder = holder;
            this.entity = entity;
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Any failure here, such as a context that is not SmartSilenceManagerActivity, is
            // swallowed, so the toggle still proceeds.
            try {
                HdUndoBar undoBar = ((SmartSilenceManagerActivity)mContext).getUndoBar();
                if (undoBar != null && undoBar.isVisible()) {
                    undoBar.hideUndoBar(true);
                }
            } catch (Exception e) {

            }

            // setChecked with the state the button already has fires no further callback, since
            // CompoundButton notifies only on change.
            holder.mSwitch.setChecked(isChecked);

            if (isChecked == true) {
                holder.mSwitch.setChecked(true);
                holder.name.setTextColor(getContext().getResources().getColor(R.color.base_text_color));
            } else {
                holder.mSwitch.setChecked(false);
                holder.name.setTextColor(getContext().getResources().getColor(R.color.gray_text_color));
            }
            // Persists by contact id, then updates the in-memory entity so the next bind shows the
            // new state.
            DataManager.enableContactById(entity.getId(), isChecked);
            entity.setEnabled(isChecked);
        }
    }
}
