/*
 * Shows a log of call and SMS handling decisions, one row per SsLogEntity passed to setSpecials.
 * Each row shows the contact's name, formatted number, photo, an action label and a relative time.
 * Tapping a row toggles a detail panel with the absolute time and a summary of group and reason.
 * The panel also shows the received and replied SMS when they apply, and a raw debug line when
 * developer preferences are enabled. Text comes from AlarmApplication.ctx resources, chosen by the
 * action code and by bit tests on the reason and developer flags.
 */
package com.brasaren.alarm.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasaren.alarm.AlarmApplication;
import com.brasaren.alarm.entities.SsLogEntity;
import com.brasaren.alarm.preferences.DeveloperPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.utils.SonrViewUtils;

import java.util.ArrayList;
import java.util.Date;

public class SsLogAdapter extends ArrayAdapter<SsLogEntity> {

    private   static final String TAG = SsLogAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private ArrayList<SsLogEntity> contacts;

    public SsLogAdapter(Context context, boolean edit) {
        super(context, 0, new ArrayList<SsLogEntity>());
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds the adapter's items from contacts. It relies on setSpecials having set contacts.
     */
    private void refresh() {
        clear();
        for (SsLogEntity member : contacts) {
            add(member);
        }
    }

    public void setSpecials(ArrayList<SsLogEntity> team) {
        contacts = team;
        refresh();
    }

    class ViewHolder {
        private TextView    name;
        private TextView    number;
        private TextView    action;
        private TextView    time;
        private ImageView   photo;
        private ImageView   icon;
        private View        moreInfo;
        private boolean     expanded;
    }


    /**
     * Rows are not list-selectable; taps are handled by the click listener set on each row view in
     * getView.
     */
    @Override
    public boolean isEnabled(int position) {

        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SsLogEntity entity = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ss_log_list_item, null);
            holder.action = (TextView) convertView.findViewById(R.id.action);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.name = (TextView) convertView.findViewById(R.id.contactName);
            holder.number = (TextView) convertView.findViewById(R.id.contactNumber);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.moreInfo = convertView.findViewById(R.id.moreInfo);
            // Dims the number and actions area to half opacity.
            SonrViewUtils.setAlpha(convertView.findViewById(R.id.numberAndActions), 0.5f);
            convertView.setTag(holder);
        } else {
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
        holder.action.setText(getActionString(entity));
        holder.time.setText(getTimeString(entity.getTime(), true));
        // Every bind collapses the row, because a recycled holder may still be expanded from the
        // entry it showed before.
        holder.expanded = false;
        holder.moreInfo.setVisibility(View.GONE);
        holder.icon.setImageResource(R.drawable.ic_action_expand_light);


        // A fresh listener per bind ties the tap to this position's entity, not to the one the
        // recycled view held before.
        convertView.setOnClickListener(new ClickListener(holder, entity));

        // The row view takes the log entry's id.
        convertView.setId(entity.getId());

        return convertView;
    }

    class ClickListener implements View.OnClickListener {
        private SsLogEntity entity;
        private ViewHolder holder;

        ClickListener(ViewHolder holder, SsLogEntity en) {
            entity = en;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {

            // The expanded flag lives in the holder, so it follows the view, not the log entry.
            holder.expanded = !holder.expanded;

            if (holder.expanded) {
                holder.moreInfo.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_action_collapse_light);

                TextView tv = (TextView) holder.moreInfo.findViewById(R.id.receivedOn);
                // Passing false gives the absolute Date text instead of the relative form.
                tv.setText(getTimeString(entity.getTime(), false));

                SonrViewUtils.setAlpha(holder.moreInfo.findViewById(R.id.group), 0.5f);
                TextView tv1 = (TextView) holder.moreInfo.findViewById(R.id.groupValue);
                tv1.setText(getGroupString(entity));
                tv1.setSelected(true);

                // Received check
                if ((entity.getReason() & SsLogEntity.REASON_SMS) != 0) {
                    // Reason is a bit set, so an SMS can be flagged together with other reasons.
                    holder.moreInfo.findViewById(R.id.receivedSmsView).setVisibility(View.VISIBLE);
                    TextView tv2 = (TextView) holder.moreInfo.findViewById(R.id.receivedSms);
                    tv2.setText(entity.getReceivedSms());
                    tv2.setSelected(true);
                } else {
                    holder.moreInfo.findViewById(R.id.receivedSmsView).setVisibility(View.GONE);
                }
                // auto-replied
                if (entity.getAction() == SsLogEntity.ACTION_REPLIED) {
                    holder.moreInfo.findViewById(R.id.repliedSmsView).setVisibility(View.VISIBLE);
                    TextView tv2 = (TextView) holder.moreInfo.findViewById(R.id.repliedSms);
                    tv2.setText(entity.getReply());
                    tv2.setSelected(true);
                } else {
                    holder.moreInfo.findViewById(R.id.repliedSmsView).setVisibility(View.GONE);
                }

                // Shows the raw action, reason and developer codes from getDeveloperString.
                if (DeveloperPreferences.getEnable()) {
                    TextView tv2 = (TextView) holder.moreInfo.findViewById(R.id.developer);
                    tv2.setVisibility(View.VISIBLE);
                    tv2.setText(getDeveloperString(entity));
                }
            }
            else {
                holder.moreInfo.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.ic_action_expand_light);
            }

        }
    }

    /**
     * Builds the group summary as parts joined by " : ". Listed contacts get a label from their
     * group code: 10 or 32778 is always ring, 11 or 32779 is never ring, anything else is auto
     * reply. Unlisted contacts get the unlisted label plus their default action, using 10 and 11
     * the same way. Example: an unlisted contact with default 11, silenced with the blacklist bit,
     * while docked, gives unlisted, never ring, blacklist and docked labels in that order.
     */
    private String getGroupString(SsLogEntity entity) {
        String s = "";
        // rule check: the contact matched a group
        if ((entity.getReason() & SsLogEntity.REASON_LISTED) != 0) {
            switch (entity.getGroup()) {
                case 10:
                case 32778: {
                    s = s + AlarmApplication.ctx.getString(R.string.always_ring);
                    break;
                }
                case 11:
                case 32779: {
                    s = s + AlarmApplication.ctx.getString(R.string.never_ring);
                    break;
                }
                default: {
                    s = s + AlarmApplication.ctx.getString(R.string.auto_reply);
                    break;
                }
            }
        }
        else {
            s = s + AlarmApplication.ctx.getString(R.string.unlisted_contact);
            switch (entity.getDefaultAction()) {
                case 10: {
                    s = s + " : " + AlarmApplication.ctx.getString(R.string.always_ring);
                    break;
                }
                case 11: {
                    s = s + " : " + AlarmApplication.ctx.getString(R.string.never_ring);
                    break;
                }
                default: {
                    s = s + " : " + AlarmApplication.ctx.getString(R.string.auto_reply);
                    break;
                }
            }
        }

        // silenced
        if (entity.getAction() == SsLogEntity.ACTION_SILENCED) {
            // Only the first matching cause is added, checked in the order blacklist, SMS not
            // tracked, then the developer SMS-just-sent flag.
            if ((entity.getReason() & SsLogEntity.REASON_BLACKLIST) != 0) {
                s = s + " : " + AlarmApplication.ctx.getString(R.string.blacklist);
            } else if ((entity.getReason() & SsLogEntity.REASON_NOT_TRACKING_SMS) != 0) {
                s = s + " : " + AlarmApplication.ctx.getString(R.string.reply_to_sms_off);
            }
            else if ((entity.getDeveloper() & SsLogEntity.DEVELOPER_SMS_JUST_SENT) != 0) {
                s = s + " : " + AlarmApplication.ctx.getString(R.string.sms_just_sent);
            }
        }
        // emergency
        else if (entity.getAction() == SsLogEntity.ACTION_EMERGENCY) {
            // Multiple calls takes priority over an emergency SMS; if neither bit is set, nothing
            // is added.
            if ((entity.getReason() & SsLogEntity.REASON_EMERGENCY_MULTIPLE_CALL) != 0) {
                s = s + " : " + AlarmApplication.ctx.getString(R.string.multi_calls);
            }
            else if ((entity.getReason() & SsLogEntity.REASON_EMERGENCY_SMS) != 0) {
                s = s + " : " + AlarmApplication.ctx.getString(R.string.e_call_sms);
            }
        }

        // The docked suffix is added whatever the action was.
        if ((entity.getDeveloper() & SsLogEntity.DEVELOPER_DOCK_CONNECTED) != 0) {
            s = s + " : " + AlarmApplication.ctx.getString(R.string.docked);
        }

        return s;
    }

    private String getDeveloperString(SsLogEntity entity) {
        // Action is printed in decimal, reason in hex, and developer flags as 8-digit zero-padded
        // hex. For example, action 2, reason 0x14 and flags 1 give "A: 2 R: 14 F: 00000001".
        return String.format("A: %d R: %X F: %08X", entity.getAction(), entity.getReason(), entity.getDeveloper());
    }

    private String getActionString(SsLogEntity entity) {
        String s;
        // ACTION_RING_THROUGH reads as notified for an SMS, otherwise ring; unknown codes read as
        // ignore.
        switch (entity.getAction()) {
            case SsLogEntity.ACTION_EMERGENCY: {
                s = AlarmApplication.ctx.getString(R.string.emergency);
                break;
            }
            case SsLogEntity.ACTION_RING_THROUGH: {
                if ((entity.getReason() & SsLogEntity.REASON_SMS) != 0)
                    s = AlarmApplication.ctx.getString(R.string.notified);
                else
                    s = AlarmApplication.ctx.getString(R.string.ring);
                break;
            }
            case SsLogEntity.ACTION_SILENCED: {
                s = AlarmApplication.ctx.getString(R.string.silenced);
                break;
            }
            case SsLogEntity.ACTION_REPLIED: {
                s = AlarmApplication.ctx.getString(R.string.auto_replied);
                break;
            }
            default: {
                s = AlarmApplication.ctx.getString(R.string.ignore);
                break;
            }
        }
        return s;
    }

    /**
     * With ago set, the elapsed time is cut to whole minutes and shown in the largest unit that
     * applies, using integer division. For example, 150 minutes gives 150/60 = 2, so "2 hours
     * ago", while 90 minutes gives 1, so "1 hour ago". Up to one minute, including a time in the
     * future, reads "1 minute ago". Weeks cover up to 34 days, and months count 30 days, so 35
     * days gives "1 month ago".
     */
    private String getTimeString(long time, boolean ago) {
        String s = "";
        if (ago) {
            long interval = System.currentTimeMillis() - time;
            long minutes = interval / (1000 * 60);
            if (minutes <= 1) {
                s = s + "1 " + AlarmApplication.ctx.getString(R.string.minute_ago);
            }
            else if (minutes < 60) {
                s = s + minutes + " " + AlarmApplication.ctx.getString(R.string.minutes_ago);
            }
            else if (minutes / 60 <= 1) {
                s = s + "1 " + AlarmApplication.ctx.getString(R.string.hour_ago);
            }
            else if (minutes / 60 < 24) {
                s = s + minutes / 60 + " " + AlarmApplication.ctx.getString(R.string.hours_ago);
            }
            else if (minutes / (60 * 24) <= 1) {
                s = s + "1 " + AlarmApplication.ctx.getString(R.string.day_ago);
            }
            else if (minutes / (60 * 24) < 7) {
                s = s + minutes / (60 * 24) + " " + AlarmApplication.ctx.getString(R.string.days_ago);
            }
            else if (minutes / (60 * 24 * 7) <= 1) {
                s = s + "1 " + AlarmApplication.ctx.getString(R.string.week_ago);
            }
            else if (minutes / (60 * 24 * 7) < 5) {
                s = s + minutes / (60 * 24 * 7) + " " + AlarmApplication.ctx.getString(R.string.weeks_ago);
            }
            else if (minutes / (60 * 24 * 30) <= 1) {
                s = s + "1 " + AlarmApplication.ctx.getString(R.string.month_ago);
            }
            else {
                s = s + minutes / (60 * 24 * 30) + " " + AlarmApplication.ctx.getString(R.string.months_ago);
            }

        }
        else {
            // Without ago, the text is Date.toString in the device's default time zone.
            Date date = new Date(time);
            s = s + date;
        }
        return s;
    }
}
