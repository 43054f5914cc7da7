/*
 * Turns a list of MbotBean entries into rows that show each device's alias, a rename button and a
 * state icon, which is selected for the Bluetooth device that is connected now. The adapter is
 * itself the click listener for the rename buttons: it reads the row position back from the button
 * tag and passes it to the registered OnItemButtonListener.
 */
package cc.makeblock.mbot;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.makeblock.android.bluetooth.MB_BluetoothManager;
import cc.makeblock.android.bluetooth.MbotBean;

import java.util.ArrayList;

public class MbotListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Null until setMbotBeanList is called, which has to happen before the list is shown, because
	 * getCount and getView read it directly; the reference is stored as given.
	 */
	private ArrayList<MbotBean> mbotBeanList;
	private Context context;

	protected OnItemButtonListener onItemButtonListener;

	public void setOnItemButtonListener(OnItemButtonListener onItemButtonListener) {
		this.onItemButtonListener = onItemButtonListener;
	}

	public interface OnItemButtonListener {
		public void onItemButtonClick(int position, Object item);
	}

	public MbotListAdapter(Context context) {
		this.context = context;

	}

	@Override
	public int getCount() {
		return mbotBeanList.size();
	}

	@Override
	public MbotBean getItem(int position) {
		return mbotBeanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_mbot, null);

		TextView alias = (TextView) view.findViewById(R.id.item_mbot_alias);
		ImageButton img_btn_search_state = (ImageButton) view.findViewById(R.id.img_btn_search_state);
		ImageButton img_btn_search_rename = (ImageButton) view.findViewById(R.id.img_btn_search_rename);

		MbotBean bean = mbotBeanList.get(position);
		String aliasStr = bean.getAlias();
		String macString = bean.getBluetoothDevice().getAddress();
		// A null or empty alias is shown as Unknown.
		if(TextUtils.isEmpty(aliasStr)){
			aliasStr = "Unknown";
		}
		alias.setText(aliasStr);
		
		img_btn_search_rename.setOnClickListener(this);
		// onClick later passes this tag to the listener as the position.
		img_btn_search_rename.setTag(position);

		BluetoothDevice deviceConnecteDevice = MB_BluetoothManager.getConnectedBluetoothDevice();

		// Selected only when some device is connected and its address equals this row's address;
		// in every other case the icon is cleared.
		img_btn_search_state.setSelected(deviceConnecteDevice != null && macString.equals(deviceConnecteDevice.getAddress()));

		return view;
	}

	public ArrayList<MbotBean> getMbotBeanList() {
		return mbotBeanList;
	}

	public void setMbotBeanList(ArrayList<MbotBean> mbotBeanList) {
		this.mbotBeanList = mbotBeanList;
	}

	@Override
	public void onClick(View v) {
		// The item argument is null here, so a listener finds the bean with getItem(position).
		Integer position = (Integer) v.getTag();
		if (onItemButtonListener != null) {
			onItemButtonListener.onItemButtonClick(position, null);
		}
	}
}
