/*
 * Shows the stored wake-up alarms in a vertical list that always ends with an add-alarm row. When
 * there are no alarms it shows a guide with its own add button instead. update() reloads alarmList
 * from AlarmTable and switches between the list and the guide. It runs when the view is built and
 * again whenever WakeUpAlarmSettingActivity returns, whatever the result. The inner adapter reads
 * the fragment's alarmList field directly, so update() must replace that field before it notifies
 * the adapter. Tapping a row opens the setting activity with the alarm as a parcelable extra, a
 * long press offers edit or remove, and the checkbox toggles and stores the alarm.
 */
package com.valrelor.beat.alarms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.provider.db.tables.AlarmTable;
import com.valrelor.beat.widgets.BeatAlertDialog;

import java.util.List;

public final class AlarmFragment extends BeatFragment {
    private RecyclerView wakeUpAlarmRecyclerView;
    private View addAlarmGuideWrapper;
    private View btnGuideAddAlarm;
    /**
     * Holds the long-press menu dialog so that the menu's item listener can dismiss it once an
     * option has been picked.
     */
    AlertDialog menuDialog;

    private WakeUpAlarmRecyclerAdapter wakeUpAlarmAdapter;
    private List<AlarmContent> alarmList;
    /**
     * Set once alarms exist or the setting activity has been opened automatically. Because the
     * field lives on the fragment instance rather than the view, rebuilding the view does not open
     * the activity a second time.
     */
    private boolean alarmSettingShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_alarm, container, false);

        wakeUpAlarmRecyclerView = (RecyclerView) fragmentView.findViewById(R.id.wake_up_alarm_recycler_view);
        addAlarmGuideWrapper = fragmentView.findViewById(R.id.add_alarm_guide_wrapper);
        btnGuideAddAlarm = fragmentView.findViewById(R.id.btn_guide_add_alarm);

        wakeUpAlarmAdapter = new WakeUpAlarmRecyclerAdapter();
        wakeUpAlarmRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator) wakeUpAlarmRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        wakeUpAlarmRecyclerView.setAdapter(wakeUpAlarmAdapter);

        // This must run after the views are found and the adapter is attached, because update()
        // touches the recycler, the guide and the adapter.
        update();

        btnGuideAddAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWakeUpAlarmSettingActivity();
            }
        });

        // Order matters: alarmList has just been filled by update(). With no alarms, the setting
        // activity opens automatically only while the fragment is marked visible to the user, and
        // only once per fragment instance.
        if(alarmList != null && alarmList.size() > 0) {
            alarmSettingShown = true;
            addAlarmGuideWrapper.setVisibility(View.GONE);
        } else if(getUserVisibleHint() && !alarmSettingShown) {
            startWakeUpAlarmSettingActivity();
            alarmSettingShown = true;
        }

        return fragmentView;
    }

    /**
     * A null or empty list hides the recycler and shows the guide. Any other list shows the
     * recycler, rebinds every row from the new list and hides the guide.
     */
    void update() {
        alarmList = AlarmTable.getInstance().getAlarmList();
        if(alarmList != null && alarmList.size() > 0) {
            wakeUpAlarmRecyclerView.setVisibility(View.VISIBLE);
            wakeUpAlarmAdapter.notifyDataSetChanged();
            addAlarmGuideWrapper.setVisibility(View.GONE);
        } else {
            wakeUpAlarmRecyclerView.setVisibility(View.GONE);
            addAlarmGuideWrapper.setVisibility(View.VISIBLE);
        }
    }

    void startWakeUpAlarmSettingActivity() {
        Intent intent = new Intent(getActivity(), WakeUpAlarmSettingActivity.class);
        // Request code 20 is shared by all three launch points. onActivityResult does not check
        // it.
        startActivityForResult(intent, 20);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads on every result, including a cancelled edit, so the list always reflects
        // AlarmTable after the setting activity closes.
        update();
    }


    /**
     * Lays out one row per alarm followed by a single add-alarm button row. Alarm rows index
     * alarmList by their adapter position.
     */
    public final class WakeUpAlarmRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int ALARM_ITEM = 0, ADD_ALARM_BUTTON = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return (ADD_ALARM_BUTTON == viewType)
                        ? new AddAlarmViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.add_alarm_button, parent, false))
                        : new WakeUpAlarmViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wake_up_alarm_recycler_item, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
           // Example: with 3 alarms getItemCount is 4, so position 3 is the button and positions 0
           // to 2 are alarms. With no alarms, position 0 is the only row and it is the button.
           return (position == getItemCount()-1) ? ADD_ALARM_BUTTON : ALARM_ITEM;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AddAlarmViewHolder) {
                ((AddAlarmViewHolder) holder).btnAddAlarm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startWakeUpAlarmSettingActivity();
                    }
                });
            } else if(holder instanceof WakeUpAlarmViewHolder) {
                // Because the button is the last row rather than the first, position maps straight
                // to the alarmList index with no offset.
                final AlarmContent alarm = alarmList.get(position);
                if(alarm != null) {
                    final WakeUpAlarmViewHolder holder0 = (WakeUpAlarmViewHolder) holder;
                    final boolean enabled = alarm.isEnabled();
                    int alarmHour = alarm.getHourOfDay();
                    holder0.meridiem.setText((alarm.getHourOfDay() < 12) ? R.string.alarm_notif_am : R.string.alarm_notif_pm);
                    // Converts the 24-hour value to 12-hour form. Hour 0 shows "12:05" with AM,
                    // hour 12 stays 12 with PM (since 12 is not below 12), and hour 13 becomes 1
                    // with PM.
                    holder0.time.setText(String.format("%d:%02d", alarmHour > 12 ? alarmHour - 12 : (alarmHour == 0 ? 12 : alarmHour), alarm.getMinute()));
                    holder0.daysOfWeek.setText(AlarmHelper.getAlarmDaysOfWeekString(alarm));
                    holder0.channel.setText(alarm.getChannelName());
                    holder0.meridiem.setEnabled(enabled);
                    holder0.time.setEnabled(enabled);
                    holder0.daysOfWeek.setEnabled(enabled);
                    holder0.channel.setEnabled(enabled);
                    // The old listener is cleared before setChecked, so that a recycled holder's
                    // listener from a different alarm does not fire and store that alarm with this
                    // row's state.
                    holder0.alarmEnableCheckbox.setOnCheckedChangeListener(null);
                    holder0.alarmEnableCheckbox.setChecked(enabled);
                    holder0.alarmEnableCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            holder0.time.setEnabled(isChecked);
                            holder0.meridiem.setEnabled(isChecked);
                            holder0.daysOfWeek.setEnabled(isChecked);
                            holder0.channel.setEnabled(isChecked);
                            // The change goes into the shared AlarmContent object in alarmList and
                            // is persisted through AlarmHelper. The list is not reloaded, so the
                            // row keeps its current binding.
                            alarm.setEnabled(isChecked);
                            AlarmHelper.storeAlarm(getActivity(), alarm);
                        }
                    });
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(getActivity());

                            // The menu entries' order, edit at index 0 and remove at index 1, must
                            // match the switch cases below.
                            final ListView listView = new ListView(getActivity());
                            listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_1
                                , new String[] { getString(R.string.alarm_edit_menu_edit), getString(R.string.alarm_edit_menu_remove) }));
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                                    switch (which) {
                                        case 0:
                                            Intent intent = new Intent(getActivity(), WakeUpAlarmSettingActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("alarm", alarm);
                                            intent.putExtras(bundle);
                                            startActivityForResult(intent, 20);
                                            break;
                                        case 1:
                                            // A separate confirmation dialog is built here, so
                                            // dismissing the menu below does not close it.
                                            BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(getActivity());
                                            builder.setTitle(R.string.title_remove_alarm);
                                            builder.setMessage(R.string.msg_remove_alarm);
                                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if(dialog != null)
                                                        dialog.dismiss();
                                                }
                                            });
                                            builder.setPositiveButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AlarmHelper.deleteAlarm(getActivity(), alarm);
                                                    // After the delete, update() reloads the list from
                                                    // AlarmTable so that the removed row disappears or
                                                    // the guide appears.
                                                    update();
                                                    if(dialog != null)
                                                        dialog.dismiss();
                                                }
                                            });
                                            builder.show();
                                            break;
                                    }
                                    // The menu closes after either choice. The remove confirmation
                                    // stays open because it is a different dialog.
                                    if(menuDialog != null && menuDialog.isShowing())
                                        menuDialog.dismiss();
                                }
                            });
                            builder.setView(listView);
                            // menuDialog is assigned before show(), so it is already set by the
                            // time a menu item can be clicked.
                            menuDialog = builder.create();
                            menuDialog.show();
                            return true;
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), WakeUpAlarmSettingActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("alarm", alarm);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 20);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // The +1 is the add-alarm row, so a null or empty list still yields one row holding
            // the button.
            return ((alarmList == null) ? 0 : alarmList.size())+1;
        }
    }

    final class WakeUpAlarmViewHolder extends RecyclerView.ViewHolder {
        final CheckBox alarmEnableCheckbox;
        TextView meridiem;
        TextView time;
        TextView daysOfWeek;
        TextView channel;
        public WakeUpAlarmViewHolder(View itemView) {
            super(itemView);
            meridiem = (TextView)itemView.findViewById(R.id.wake_up_alarm_meridiem);
            time = (TextView)itemView.findViewById(R.id.wake_up_alarm_hour);
            daysOfWeek = (TextView)itemView.findViewById(R.id.wake_up_alarm_days_of_week);
            channel = (TextView)itemView.findViewById(R.id.wake_up_alarm_channel_title);
            alarmEnableCheckbox = (CheckBox)itemView.findViewById(R.id.wake_up_alarm_enable_checkbox);
        }
    }
    final class AddAlarmViewHolder extends RecyclerView.ViewHolder {
        private View btnAddAlarm;
        public AddAlarmViewHolder(View itemView) {
            super(itemView);
            btnAddAlarm = itemView.findViewById(R.id.btn_add_alarm);
        }
    }
}
