/*
 * Shows a list of Deal objects as icon rows, choosing the phone or larger layout and thumbnail
 * loader by Top10Session.getDevice_layout() (0 means phone). The constructor keeps the caller's
 * list after removeSelfDeal has worked on it. getView fills each row: empty deals get the bundled
 * suggestion icon, others get their thumbnail from ImageLoaderHelper plus a checkmark when the
 * package is installed. clear() empties the list and drops the inflater, loader and activity that
 * getView uses.
 */
package com.calrerel.android.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.helpers.ImageLoaderHelper;
import com.calrerel.android.models.Deal;
import com.calrerel.common.helpers.ServerHelper;

import java.util.List;

public class RelatedAppsAdapter extends BaseAdapter {
	private Top10Session session;

	private Activity mActivity = null;
	private final List<Deal> deals;
	public int layoutType;
	private LayoutInflater inflater = null;

	private final Bitmap suggest_app_icon;

	public RelatedAppsAdapter(Activity activity, List<Deal> list, int lType) {
		session = (Top10Session) activity.getApplicationContext();
		this.mActivity = activity;
		TopTenActivity_original.removeSelfDeal(session, list);
		// The adapter keeps the caller's list object itself, so later changes made through either
		// reference appear in getCount and getView.
		this.deals = list;
		this.layoutType = lType;
		if (Top10Session.getDevice_layout() == 0) {
			imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 50);
		} else {
			imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 150);
		}
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Decoded once and shared by every empty-deal row; clear() recycles it.
		suggest_app_icon = BitmapFactory.decodeResource(mActivity.getApplicationContext().getResources(),
				R.drawable.suggest_app_icon);
	}

	@Override
	public int getCount() {
		return deals.size();
	}

	/**
	 * Clears the shared list and notifies before the references are nulled, so the attached view
	 * redraws with zero rows.
	 */
	public void clear() {
		if (deals != null) {
			deals.clear();
			notifyDataSetChanged();
		}
		if (suggest_app_icon != null)
			suggest_app_icon.recycle();
		mActivity = null;
		imageLoader = null;
		inflater = null;
		session = null;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public class ViewHolder {
		public ImageView image;
		public String deal_id;
	}

	public ImageLoaderHelper imageLoader;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		Deal deal = deals.get(position);
		ViewHolder holder;
		// Only a new row is inflated and given a holder in its tag; a recycled row keeps the
		// layout it was first inflated with.
		if (convertView == null) {
			holder = new ViewHolder();
			if (Top10Session.getDevice_layout() == 0) {
				vi = inflater.inflate(R.layout.related_app_item_phone, null);
				holder.image = (ImageView) vi.findViewById(R.id.thumbicon_phone);
				vi.setHapticFeedbackEnabled(true);
			} else {
				vi = inflater.inflate(R.layout.related_app_item, null);
				holder.image = (ImageView) vi.findViewById(R.id.thumbicon);
				vi.setHapticFeedbackEnabled(true);
			}

			holder.deal_id = deal.getDeal_id();
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		if (deal != null) {
			holder.deal_id = deal.getDeal_id();
			deal.getTitle();
			try {
				// A recycled row may carry the previous deal's checkmark; it shows again below only
				// for an installed app.
				vi.findViewById(Top10Session.getDevice_layout() == 0 ? R.id.checkmark_phone : R.id.checkmark).setVisibility(View.GONE);

				if (deal.isEmptyDeal()) {
					holder.image.setImageBitmap(suggest_app_icon);
				} else {
					String thumbnail_url = deal.getPrimaryThumbnailUrl();
					// The tag records which thumbnail URL this possibly recycled ImageView now
					// stands for.
					holder.image.setTag(thumbnail_url);
					imageLoader.DisplayImage(thumbnail_url, mActivity, holder.image);
					if (ServerHelper.isInstalledPackage(deal.getPkg_name(), mActivity)) {
						final ImageView checkmarkImg = (ImageView) vi
								.findViewById(Top10Session.getDevice_layout() == 0 ? R.id.checkmark_phone : R.id.checkmark);
						checkmarkImg.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return vi;
	}
}
