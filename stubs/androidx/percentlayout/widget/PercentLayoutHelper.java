/*
 * Stand-in for androidx.percentlayout (not served by the registries): the percent sizing of the
 * children of a PercentRelativeLayout, with only the members this app calls.
 */
package androidx.percentlayout.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the androidx class, this stub has no static reader that takes percent attributes from an
 * AttributeSet, and no check for children measured too small, so nothing here turns layout XML
 * into percentages.
 */
public class PercentLayoutHelper {

    /**
     * Sizes and margins of a child as fractions of its parent's size; a negative value is unset.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        public float startMarginPercent = -1f;
        public float endMarginPercent = -1f;
        /**
         * Width over height; when only one of the two is a percent, the other follows from it.
         */
        public float aspectRatio = -1f;

        private final ViewGroup.MarginLayoutParams saved = new ViewGroup.MarginLayoutParams(0, 0);

        void fillLayoutParams(ViewGroup.MarginLayoutParams params, int width, int height) {
            saved.width = params.width;
            saved.height = params.height;
            saved.leftMargin = params.leftMargin;
            saved.topMargin = params.topMargin;
            saved.rightMargin = params.rightMargin;
            saved.bottomMargin = params.bottomMargin;
            saved.setMarginStart(params.getMarginStart());
            saved.setMarginEnd(params.getMarginEnd());
            if (widthPercent >= 0) {
                params.width = Math.round(width * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(height * heightPercent);
            }
            // The missing side is derived from the aspect ratio whenever only one percent is set;
            // androidx also requires that side's own size to be 0, so this stub can overwrite a
            // fixed width or height that androidx would keep.
            if (aspectRatio > 0 && widthPercent >= 0 && heightPercent < 0) {
                params.height = Math.round(params.width / aspectRatio);
            } else if (aspectRatio > 0 && heightPercent >= 0 && widthPercent < 0) {
                params.width = Math.round(params.height * aspectRatio);
            }
            if (leftMarginPercent >= 0) {
                params.leftMargin = Math.round(width * leftMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(height * topMarginPercent);
            }
            if (rightMarginPercent >= 0) {
                params.rightMargin = Math.round(width * rightMarginPercent);
            }
            if (bottomMarginPercent >= 0) {
                params.bottomMargin = Math.round(height * bottomMarginPercent);
            }
            if (startMarginPercent >= 0) {
                params.setMarginStart(Math.round(width * startMarginPercent));
            }
            if (endMarginPercent >= 0) {
                params.setMarginEnd(Math.round(width * endMarginPercent));
            }
        }

        void restoreLayoutParams(ViewGroup.MarginLayoutParams params) {
            params.width = saved.width;
            params.height = saved.height;
            params.leftMargin = saved.leftMargin;
            params.topMargin = saved.topMargin;
            params.rightMargin = saved.rightMargin;
            params.bottomMargin = saved.bottomMargin;
            params.setMarginStart(saved.getMarginStart());
            params.setMarginEnd(saved.getMarginEnd());
        }
    }

    /**
     * Layout params that carry a PercentLayoutInfo.
     */
    public interface PercentLayoutParams {

        PercentLayoutInfo getPercentLayoutInfo();
    }

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /**
     * Gives each child with percentages its size and margins from the space offered to the host.
     */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int height = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams && params instanceof ViewGroup.MarginLayoutParams) {
                ((PercentLayoutParams) params).getPercentLayoutInfo().fillLayoutParams((ViewGroup.MarginLayoutParams) params, width, height);
            }
        }
    }

    /**
     * Puts back the sizes and margins the children had before adjustChildren.
     */
    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            if (params instanceof PercentLayoutParams && params instanceof ViewGroup.MarginLayoutParams) {
                ((PercentLayoutParams) params).getPercentLayoutInfo().restoreLayoutParams((ViewGroup.MarginLayoutParams) params);
            }
        }
    }
}
