package com.telverel.moputil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telverel.receiver.R;

import java.util.ArrayList;

public class SenderListAdapter extends BaseAdapter 
{
	/**
	 * Static, so all adapters share it, and each new adapter replaces it.
	 */
	private static LayoutInflater inflater 	= null;

	ArrayList<SenderInfo> mSenderList 	= null;
	Context	mContext 			= null;

	public SenderListAdapter(Context context, ArrayList<SenderInfo> senderList) 
	{
		mContext 		 = context;
		// The list is kept by reference; MirrorOpUtil never changes a list once it has handed it
		// out, and each search gives a new one.
		mSenderList 	 = senderList;
		inflater 			= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mSenderList.size();
	}

	@Override
	public SenderInfo getItem(int position) {
		return mSenderList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		View view;
		
		// A new row is inflated on every call and convertView is not reused, hence the lint
		// suppression.
		view = inflater.inflate(R.layout.senderitem, null);
		TextView tvName 	= (TextView)view.findViewById(R.id.name);
		final String listIP = mSenderList.get(position).listIP;
		final String name 	= mSenderList.get(position).listDeviceName;
		// Version 1 discovery gives no name, so the sender is shown by its IP.
		tvName.setText(name.length() > 0 ? name : listIP);

		return view;
	}
}
