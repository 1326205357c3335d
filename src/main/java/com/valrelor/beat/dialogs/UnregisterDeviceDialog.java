/*
 * Full-screen device-slot dialog: the user picks a registered device to unregister so the current
 * device can replace it. When no device is marked available, the dialog offers a customer message
 * form instead. State is shared between the list adapter and the continue button through
 * selectedDevice and purgeDeviceId. Continue works in two presses. The first press records
 * purgeDeviceId and swaps the selected entry for one named after this device's model. The second
 * press dismisses and passes purgeDeviceId to loginCallback.suggestUnregistDevice. Back reports
 * onFail and finishes the hosting activity.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.auth.LoginHelper.LoginCallback;
import com.valrelor.beat.utils.TimeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UnregisterDeviceDialog extends BeatDialogFragment {

	/**
	 * Each device map may hold "available" (Boolean), "id", "name" and "register_before_days"
	 * (Integer). The list is the caller's object and is modified in place.
	 */
	List<Map<String, Object>> devices;
	String method;
	String id;

	private View btnBack;
	TextView txtTitle;
	TextView txtSubTitle;
	TextView btnContinue;
	private ListView lvRegisteredDevices;

	Map<String, Object> selectedDevice;
	/**
	 * Counted in onCreateView; zero switches the dialog into customer-message mode.
	 */
	int availableSlotCount = 0;
	String purgeDeviceId;
	UnregisterDeviceListAdapter adapter;
	LoginCallback loginCallback;

	/**
	 * Fields are assigned directly on the new instance rather than passed as arguments. A fragment
	 * already tagged "unregister" is detached in the same transaction. An IllegalStateException
	 * from the commit is ignored, and the instance is returned either way.
	 */
	public static UnregisterDeviceDialog showInstance(BeatActivity activity, List<Map<String, Object>> devices, String method, String id, LoginCallback loginCallback) {
		UnregisterDeviceDialog dialog = new UnregisterDeviceDialog();
		dialog.devices = devices;
		dialog.method = method;
		dialog.id = id;
		dialog.loginCallback = loginCallback;
		FragmentManager fm = activity.getSupportFragmentManager();
    FragmentTransaction tx = fm.beginTransaction();
    if(fm.findFragmentByTag("unregister") != null) {
      tx.detach(fm.findFragmentByTag("unregister"));
    }
    tx.add(dialog, "unregister");
		try {
      tx.commitAllowingStateLoss();
    } catch (IllegalStateException ignored) {}
    return dialog;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_unregister_device, container);

		btnBack = view.findViewById(R.id.btn_back);
		txtTitle = (TextView) view.findViewById(R.id.txt_already_registered_num);
		lvRegisteredDevices = (ListView) view.findViewById(R.id.lv_registered_devices);
		txtSubTitle = (TextView) view.findViewById(R.id.txt_subtitle);
		btnContinue = (TextView) view.findViewById(R.id.btn_continue);

		txtTitle.setText(getString(R.string.unregister_device_registered, 2));


		if(devices != null) {
			for(Map<String, Object> device : devices) {
				// A device without the "available" key counts as unavailable.
				if(device.containsKey("available") && (Boolean) device.get("available")) {
					++availableSlotCount;
				}
			}
		}

		// With no available slot, continue is enabled and opens the customer form. Otherwise it
		// stays disabled until some row's unregister button is pressed.
		if(availableSlotCount == 0) {
			txtSubTitle.setText(R.string.unregister_device_30_days);
			btnContinue.setText(R.string.unregister_device_cs);
			btnContinue.setBackgroundResource(R.drawable.rounded_side_0087ed);
			btnContinue.setEnabled(true);
		} else {
			txtSubTitle.setText(R.string.unregister_device_choose_title);
			btnContinue.setText(R.string.unregister_device_continue);
			btnContinue.setBackgroundResource(R.drawable.rounded_side_selector_ffa633_212121);
			btnContinue.setEnabled(false);
		}

		adapter = new UnregisterDeviceListAdapter();
		lvRegisteredDevices.setAdapter(adapter);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(loginCallback != null) {
					loginCallback.onFail();
				}
				getActivity().finish();
			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if(availableSlotCount == 0) {
					String titleFormat = "로그인 시도 계정 : %s (%s 통해 가입)\n등록을 해제할 단말 : \n해제 요청 사유 : \n";
					// The first %s receives the account id and the second the login method.
					String title = String.format(titleFormat, id, method);
					CustomerMessageDialogFragment fragment = CustomerMessageDialogFragment.showDialog((BeatActivity) getActivity(), "device_slot", title, null);
					// Confirming the message closes this dialog and, if still attached, its
					// activity.
					fragment.onConfirmListener = new View.OnClickListener() {
						@Override public void onClick(View v) {
							dismiss();
							if(getActivity() != null) {
								getActivity().finish();
							}
						}
					};
				} else {
					if(selectedDevice != null) {
						// First press: no device has been chosen for removal yet.
						if(TextUtils.isEmpty(purgeDeviceId)) {
							txtTitle.setText(R.string.unregister_device_register);
							txtSubTitle.setText(R.string.unregister_device_register_continue);
							btnContinue.setText(R.string.register);
							purgeDeviceId = String.valueOf(selectedDevice.get("id"));
							BeatSecurityFactory.createInstance(BeatApp.getInstance());
							// The new entry has only "name" and no "register_before_days", so the
							// adapter shows it as the current device with no unregister button.
							Map<String, Object> newDevice = new HashMap<>();
							newDevice.put("name", BeatSecurity.getModelName());
							devices.remove(selectedDevice);
							devices.add(newDevice);
							adapter.notifyDataSetChanged();
						} else {
							// Second press: hands the chosen id to the login flow.
							dismiss();
							loginCallback.suggestUnregistDevice(purgeDeviceId);
						}
					}
				}
			}
		});

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Window attributes are set here, after the dialog exists, to stretch it to full screen;
		// onCreateDialog only colours the background black.
		if(getDialog() != null) {
			Window window = getDialog().getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(params);
		}
	}

	final class UnregisterDeviceListAdapter extends BaseAdapter {
		@Override public int getCount() {
			return devices == null ? 0 : devices.size();
		}

		@Override public Object getItem(int position) {
			return devices.get(position);
		}

		@Override public long getItemId(int position) {
			return position;
		}

		@Override public View getView(int position, final View view, ViewGroup parent) {
			// Reuses the recycled row view when one is given, otherwise inflates a new row.
			final View v = view == null ? LayoutInflater.from(getActivity()).inflate(R.layout.item_unregister_device, parent, false) : view;

			TextView txtDeviceName = (TextView) v.findViewById(R.id.txt_device_name);
			final TextView txtRegisteredDate = (TextView) v.findViewById(R.id.txt_registered_date);
			View btnUnregister = v.findViewById(R.id.btn_unregister_device);

			final Map<String, Object> item = devices.get(position);
			final boolean available = item.containsKey("available") && (Boolean) item.get("available");

			String registeredDate;
			txtRegisteredDate.setTextColor(getResources().getColor(R.color.beat_ash_gray_second));
			if(item.containsKey("register_before_days")) {
				Calendar date = Calendar.getInstance();
				// Registration date is today minus the given number of days; for example, 30
				// yields the date 30 days ago.
				date.add(Calendar.DAY_OF_MONTH, -(Integer) item.get("register_before_days"));
				registeredDate = TimeUtil.getDateString(R.string.unregister_device_registered_date, date);
				btnUnregister.setVisibility(View.VISIBLE);
				txtDeviceName.setTextColor(getResources().getColor(R.color.beat_gray_tenth));
				// Registered devices that are not available get a red date.
				if(!available) {
					txtRegisteredDate.setTextColor(getResources().getColor(R.color.beat_red_second));
				}
			} else {
				// Rows without "register_before_days" are labelled as the current device and have
				// no unregister button.
				registeredDate = getString(R.string.current_device);
				btnUnregister.setVisibility(View.GONE);
				txtDeviceName.setTextColor(getResources().getColor(R.color.beat_orange));
			}

			txtDeviceName.setText(String.valueOf(item.get("name")));
			txtRegisteredDate.setText(registeredDate);

			// Once a removal is chosen, every unregister button is disabled.
			if(!TextUtils.isEmpty(purgeDeviceId)) {
				btnUnregister.setEnabled(false);
				if(selectedDevice == item && selectedDevice.get("id").equals(purgeDeviceId)) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
			} else {
				// Before that, a row's button is enabled only when its device is available and is
				// not the current selection. Selection is compared by map identity.
				btnUnregister.setEnabled(selectedDevice != item && available);
			}

			btnUnregister.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
					// Selecting a device enables continue and rebinds every row so the chosen
					// one's button becomes disabled.
					selectedDevice = item;
					btnContinue.setEnabled(true);
					notifyDataSetChanged();
				}
			});

			return v;
		}
	}

}
