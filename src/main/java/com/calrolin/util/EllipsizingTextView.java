package com.calrolin.util;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts its text to at most maxLines lines ending with "…", also for multi-line
 * text. The full text is kept, so resetMaxLines() can show it whole again.
 * 
 * Note: TextView's constructor already calls setText/setMaxLines, before this class' field
 * initializers run, so the fields written there have no initializers.
 */
public class EllipsizingTextView extends TextView {

	private static final String ELLIPSIS = "\u2026";

	public interface EllipsizeListener {
		void ellipsizeStateChanged(boolean ellipsized);
	}

	private ArrayList<EllipsizeListener> listeners;
	private CharSequence fullText;
	/**
	 * 0 = no limit.
	 */
	private int limit;
	/**
	 * True when the shown text must be recomputed from fullText.
	 */
	private boolean stale;
	private boolean settingCutText;
	private boolean ellipsized;
	private boolean reportedEllipsized;
	/**
	 * Text width, size and typeface the shown text was computed for.
	 */
	private int lastWidth;
	private float lastTextSize;
	private Typeface lastTypeface;

	public EllipsizingTextView(Context context) {
		super(context);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public EllipsizingTextView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void addEllipsizeListener(EllipsizeListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<EllipsizeListener>();
		}
		listeners.add(listener);
	}

	@Override
	public void setMaxLines(int maxLines) {
		limit = (maxLines > 0 && maxLines < Integer.MAX_VALUE) ? maxLines : 0;
		stale = true;
		// Also limits TextView itself, in case its line breaking differs from ours.
		super.setMaxLines(maxLines);
		if (lastWidth > 0) {
			updateShownText(lastWidth);
		}
	}

	/**
	 * Removes the line limit and shows the whole text.
	 */
	public void resetMaxLines() {
		setMaxLines(Integer.MAX_VALUE);
		updateShownText(lastWidth);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (settingCutText) {
			super.setText(text, type);
			return;
		}
		fullText = text;
		stale = true;
		super.setText(text, type);
		// A view with fixed size is not measured again after setText, so cut now if possible.
		if (lastWidth > 0) {
			updateShownText(lastWidth);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
				? Integer.MAX_VALUE / 2
				: MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight();
		updateShownText(width);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (ellipsized != reportedEllipsized) {
			reportedEllipsized = ellipsized;
			if (listeners != null) {
				for (EllipsizeListener listener : new ArrayList<EllipsizeListener>(listeners)) {
					listener.ellipsizeStateChanged(ellipsized);
				}
			}
		}
	}

	private void updateShownText(int width) {
		float textSize = getTextSize();
		Typeface typeface = getTypeface();
		if (!stale && width == lastWidth && textSize == lastTextSize && typeface == lastTypeface) {
			return;
		}
		stale = false;
		lastWidth = width;
		lastTextSize = textSize;
		lastTypeface = typeface;

		CharSequence full = (fullText == null) ? "" : fullText;
		CharSequence shown = full;
		boolean cut = false;
		if (limit > 0 && width > 0) {
			Layout layout = makeLayout(full, width);
			if (layout.getLineCount() > limit) {
				cut = true;
				int end = layout.getLineEnd(limit - 1);
				while (true) {
					while (end > 0 && Character.isWhitespace(full.charAt(end - 1))) {
						end--;
					}
					shown = new SpannableStringBuilder(full, 0, end).append(ELLIPSIS);
					if (end == 0 || makeLayout(shown, width).getLineCount() <= limit) {
						break;
					}
					end--;
					if (end > 0 && Character.isHighSurrogate(full.charAt(end - 1))) {
						end--;
					}
				}
			}
		}
		ellipsized = cut;
		if (!TextUtils.equals(getText(), shown)) {
			settingCutText = true;
			try {
				setText(shown);
			} finally {
				settingCutText = false;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private Layout makeLayout(CharSequence text, int width) {
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	}
}
