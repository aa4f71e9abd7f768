/*
 * Grid adapter that shows thumbnails of externally cached images for the host's current message.
 * Both the item count and the names come from ExternalImageCache, keyed by the host's
 * getLastAttachmentId. Each cell is inflated or recycled, sized to a square of the host's column
 * width, and then bound. Tapping a thumbnail filters that message header's attachment list down to
 * the tapped name.
 */
package app.conversation;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.attachmentviews.ui.attachment.AttachmentListView;
import com.garrobex.emailviews.ui.browse.MessageHeaderView;
import com.garrobex.emailviews.ui.ExternalImageAttachmentPresenter;
import com.garrobex.emailviews.ui.ExternalImageCache;
import com.garrobex.emailviews.ui.ExternalImageHost;

import java.util.List;

import app.log.Logger;

import app.resources.IdsMain;
import app.resources.LayoutIds;

public class AttachmentImageAdapter extends BaseAdapter {
	private ExternalImageAttachmentPresenter host;
	private ExternalImageCache imageProvider;

	public AttachmentImageAdapter(ExternalImageCache imageProvider, ExternalImageAttachmentPresenter host) {
		this.host = host;
		this.imageProvider = imageProvider;
	}

	/**
	 * The id from getLastAttachmentId is used as the message id when looking up the header. If the
	 * host, the header or its attachment list is null, the tap does nothing.
	 */
	private void openAttachment(String name) {
		long messageId = host.getLastAttachmentId();
		ExternalImageHost imageHost = host.getHost();
		if (imageHost != null) {
			MessageHeaderView header = imageHost.getMessageHeader(messageId);
			if (header != null) {
				AttachmentListView attachments = header.getAttachmentListView();

				if (attachments != null) {
					attachments.setAttachmentFilter(name);
				}
			}
		}
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	/**
	 * The name list is fetched again on every bind, so position must lie within the count that
	 * getCount reported for the same id. If no cached image exists for the name, the view keeps
	 * whatever it showed before.
	 */
	public void bindThumbnail(View view, int position) {
		if (view != null) {
			List names = imageProvider.getAttachmentNames(host.getLastAttachmentId());
			final String name = (String) names.get(position);
			ExternalImageCache.CachedImage cached = imageProvider.getCachedImage(name);
			if (cached != null) {
				((TextView) view.findViewById(IdsMain.thumbnailName)).setText(cached.name);
				ImageView imageView = (ImageView) view.findViewById(IdsMain.thumbnailImage);
				imageView.setImageBitmap(cached.bitmap);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AttachmentImageAdapter.this.openAttachment(name);
					}
				});
				imageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Logger.debug("ExtImgAttachAdapter", "onTouch.event: action=%s ", new Object[]{Integer.valueOf(event.getActionMasked())});
						// Returning false leaves the event unconsumed for normal touch handling.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							v.performClick();
						}

						return false;
					}
				});
			}
		}

	}

	@Override
	public int getCount() {
		return imageProvider.getCount(host.getLastAttachmentId());
	}

	/**
	 * Items are addressed only by position, so the item is always null and every id is 0.
	 */
	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int index) {
		return 0L;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) host.getContext().getSystemService("layout_inflater");
			// The view is inflated without a parent and so has no layout params. The explicit
			// FrameLayout params set next supply the square cell size.
			view = inflater.inflate(LayoutIds.attachmentThumbnail, null);
		}

		view.setLayoutParams(new FrameLayout.LayoutParams(host.getColumnWidth(), host.getColumnWidth()));
		this.bindThumbnail(view, index);

		return view;
	}
}
