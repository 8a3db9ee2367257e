/*
 * Adapter that fills a grid with one cell per deal, showing its thumbnail and a shortened title.
 * Phone cells come from separate layouts and ids chosen when the device layout is 0, and each
 * inflated cell keeps a ViewHolder in its tag for reuse. Empty deals get a shared placeholder
 * icon, and installed apps get a checkmark. clear() empties the list and releases the adapter's
 * references, so the grid must not draw with this adapter afterwards.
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
import android.widget.TextView;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.helpers.ImageLoaderHelper;
import com.calrerel.android.models.Deal;
import com.calrerel.common.helpers.ServerHelper;

import java.util.List;

public class GridAdapter extends BaseAdapter {

	public ImageLoaderHelper imageLoader;

	private LayoutInflater inflater = null;

	/**
	 * Kept by reference, so clear() also empties the caller's list.
	 */
	private final List<Deal> deals;

	private Activity mActivity;

	/**
	 * Cached in each cell's tag, so a recycled cell skips findViewById for the image and title.
	 */
	public class ViewHolder {

		public ImageView image;
		public TextView title;
		public String deal_id;
	}

	private Top10Session session;

	/**
	 * Decoded once and shared by every empty-deal cell; clear() recycles it.
	 */
	private final Bitmap suggest_app_icon;

	public GridAdapter(Activity activity, List<Deal> deals) {
		session = (Top10Session) activity.getApplicationContext();
		mActivity = activity;
		this.deals = deals;
		if (Top10Session.getDevice_layout() == 0) {
			imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 50);

		} else {
			imageLoader = ImageLoaderHelper.getImageLoaderHelper(activity.getApplicationContext(), 200);
		}
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		suggest_app_icon = BitmapFactory.decodeResource(mActivity.getApplicationContext().getResources(), R.drawable.suggest_app_icon);
	}

	public int getCount() {
		return deals.size();
	}

	/**
	 * After this call getView cannot work: the inflater and loader are null and the placeholder
	 * bitmap is recycled.
	 */
	public void clear() {
		if (deals != null) {
			deals.clear();
			notifyDataSetChanged();
		}
		
		if (suggest_app_icon != null) {
			suggest_app_icon.recycle();
		}
		mActivity = null;
		imageLoader = null;
		inflater = null;
		session = null;
	}

	/**
	 * getItem always returns null and getItemId always returns 0, so callers needing a deal must
	 * use the list passed to the constructor.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		Deal deal = deals.get(position);
		ViewHolder holder;
		if (vi == null) {
			holder = new ViewHolder();
			if (Top10Session.getDevice_layout() == 0) {
				vi = inflater.inflate(R.layout.topten_item_phone, null);
				holder.image = (ImageView) vi.findViewById(R.id.thumbicon_phone);
				holder.title = (TextView) vi.findViewById(R.id.title_phone);

				vi.setHapticFeedbackEnabled(true);

			} else {
				vi = inflater.inflate(R.layout.topten_item, null);
				holder.image = (ImageView) vi.findViewById(R.id.thumbicon);
				holder.title = (TextView) vi.findViewById(R.id.title);

				vi.setHapticFeedbackEnabled(true);

			}
			holder.deal_id = deal.getDeal_id();
			vi.setTag(holder);

		} else {
			holder = (ViewHolder) vi.getTag();
		}

		if (deal != null) {
			holder.deal_id = deal.getDeal_id();
			String title = deal.getTitle();
			if (title == null)
				title = "";
			if (holder.title != null) {
                // shorten long titles at the first word break after 20 characters
                if (title.length() > 20 && title.indexOf(" ", 20) > -1) {
                    title = title.substring(0, title.indexOf(" ", 20)) + "...";
                }
                holder.title.setText(title);
				holder.title.setTextColor(0xffffffff);
			}

			try {
                // A recycled row may carry the previous deal's checkmark; it shows again below only
                // for an installed app.
                vi.findViewById(Top10Session.getDevice_layout() == 0 ? R.id.checkmark_phone : R.id.checkmark).setVisibility(View.GONE);

                // Empty deals show the placeholder, with no image load and no checkmark.
                if (deal.isEmptyDeal()) {
                    holder.image.setImageBitmap(suggest_app_icon);
                } else {
                    String loaderURI = deal.getPrimaryThumbnailUrl();

                    holder.image.setTag(loaderURI);
                    imageLoader.DisplayImage(loaderURI, mActivity, holder.image);

                    // Checks on every bind whether the package is installed, so the checkmark
                    // follows installs made since the last draw.
                    if (ServerHelper.isInstalledPackage(deal.getPkg_name(), mActivity)) {
                        ImageView imageView;
                        if(Top10Session.getDevice_layout() == 0) {
                            imageView = (ImageView) vi.findViewById(R.id.checkmark_phone);
                        }
                        else {
                            imageView = (ImageView) vi.findViewById(R.id.checkmark);
                        }
                        imageView.setVisibility(View.VISIBLE);

                    }
                }

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vi;
	}
}
