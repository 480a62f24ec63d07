/*
 * Draws a network map as a custom ViewGroup: one gateway node and one node for each item that
 * TopologyModel.build returns, each a child TopologyNodeView. setTopology rebuilds every child,
 * always putting the gateway at index 0, and then asks for a new layout and redraw. With six or
 * fewer peripherals, the gateway is centred and the others sit on an ellipse, joined by straight
 * dashed spokes. With seven or more, the gateway sits at the top and the others fill a two-column
 * grid hung from a dashed trunk. Measuring, layout and line drawing all depend on child 0 being
 * the gateway and on the same child-count threshold.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TopologyView extends ViewGroup {
    /**
     * Receives taps on any clickable node. For the gateway node, devices holds the matched gateway
     * device, or is empty when no device matched.
     */
    public interface OnNodeClickListener {
        void onNodeClick(String label, String type, List<DeviceInfo> devices, boolean gateway);
    }

    private static final int SURFACE = Color.rgb(20, 29, 39);
    private static final int SURFACE_RAISED = Color.rgb(27, 39, 51);
    private static final int TEXT = Color.rgb(241, 245, 249);
    private static final int MUTED = Color.rgb(142, 162, 181);
    private static final int ACCENT = Color.rgb(67, 217, 163);
    private static final int BLUE = Color.rgb(106, 168, 255);
    private static final int BORDER = Color.rgb(42, 59, 75);

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds one NodeData for each child view, in the same order as the children. setTopology
     * clears it together with the views.
     */
    private final List<NodeData> nodes = new ArrayList<>();
    private OnNodeClickListener listener;

    public TopologyView(Context context) {
        super(context);
        setWillNotDraw(false);
        // Lets node cards draw into the padding, because ring positions can place them close to
        // the edges.
        setClipToPadding(false);
        setPadding(dp(6), dp(12), dp(6), dp(12));
        setBackground(roundRect(SURFACE, 8, BORDER));
        linePaint.setColor(Color.rgb(72, 104, 126));
        linePaint.setStrokeWidth(dp(1));
        linePaint.setStyle(Paint.Style.STROKE);
        // Every connection line is dashed: 5dp drawn, then 5dp gap.
        linePaint.setPathEffect(new DashPathEffect(new float[]{dp(5), dp(5)}, 0));
        emptyPaint.setColor(MUTED);
        emptyPaint.setTextSize(sp(11));
        emptyPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnNodeClickListener(OnNodeClickListener listener) {
        this.listener = listener;
    }

    /**
     * The gateway node is added even when no device matches the gateway IP, so after this call
     * there is always at least one child. A null snapshot passes an empty gatewayIp to
     * findGateway.
     */
    public void setTopology(List<DeviceInfo> devices, NetworkScanner.NetworkSnapshot snapshot) {
        removeAllViews();
        nodes.clear();
        String gatewayIp = snapshot == null ? "" : snapshot.gatewayIp;
        DeviceInfo gateway = TopologyModel.findGateway(devices, gatewayIp);
        List<DeviceInfo> gatewayDevices = gateway == null ? Collections.emptyList() : Collections.singletonList(gateway);
        // With no matched device, the fallback title is treated as a generated name when the node
        // view localizes it.
        boolean gatewayNameGenerated = gateway == null || gateway.displayNameGenerated;
        String gatewayTitle = gateway == null ? "网络网关" : gateway.displayName;
        // The subtitle shows the gateway IP, or localized waiting text when the IP is null or
        // empty.
        String gatewaySubtitle = gatewayIp == null || gatewayIp.isEmpty() ? AppText.localize(getContext(), "等待网络") : gatewayIp;
        // The gateway is the only node that is both gateway and center. Peripheral nodes are
        // clickable but use the smaller styling.
        addNode(new NodeData(gatewayTitle, gatewayNameGenerated, "路由器", gatewaySubtitle, gatewayDevices, true, true, true));
        for (TopologyModel.Item item : TopologyModel.build(devices, gatewayIp)) {
            addNode(new NodeData(item.title, item.titleGenerated, item.type, item.subtitle, item.devices, false, false, true));
        }
        // Height and node widths depend on the child count, so both layout and the drawn
        // connections must be redone.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are rounded up over two columns. Example: 9 peripherals give 5 rows and a tree
        // height of 132 + 5*78 = 522dp. The ring layout always asks for 370dp. With no children,
        // peripheralCount is clamped to 0.
        int peripheralCount = Math.max(0, getChildCount() - 1);
        int rows = (peripheralCount + 1) / 2;
        int desiredHeight = dp(usesTreeLayout() ? (132 + rows * 78) : 370);
        setMeasuredDimension(resolveSize(dp(320), widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            boolean center = i == 0;
            // The gateway card is 124x68dp. Peripheral cards are 64dp tall and 128dp wide in the
            // tree, but only 88dp wide in the ring, where they crowd together more.
            int nodeWidth = dp(center ? 124 : (usesTreeLayout() ? 128 : 88));
            int nodeHeight = dp(center ? 68 : 64);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(nodeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(nodeHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // There are no children before the first setTopology call.
        if (getChildCount() == 0) return;
        int width = right - left;
        int height = bottom - top;
        if (usesTreeLayout()) {
            layoutTree(width);
            return;
        }
        layoutRing(width, height);
    }

    // Peripheral nodes sit on an ellipse around the gateway, starting at the top.
    private void layoutRing(int width, int height) {
        View center = getChildAt(0);
        int cx = width / 2;
        int cy = height / 2;
        layoutAt(center, cx, cy);
        int count = getChildCount() - 1;
        // Each radius leaves half a peripheral card plus a margin from the edge. The floors of
        // 90dp and 112dp keep nodes apart in small views, even if they then reach past the edges.
        // Example: a 360dp width gives (360 - 88) / 2 - 8 = 128dp.
        float radiusX = Math.max(dp(90), (width - dp(88)) / 2f - dp(8));
        float radiusY = Math.max(dp(112), (height - dp(64)) / 2f - dp(18));
        for (int i = 0; i < count; i++) {
            // Angles are spaced evenly, starting at -π/2, which is the top. Because screen y grows
            // downward, they go clockwise: 4 peripherals land at top, right, bottom and left. When
            // count is 0 the loop does not run, so there is no division by zero.
            double angle = -Math.PI / 2d + (Math.PI * 2d * i / count);
            int x = Math.round(cx + (float) Math.cos(angle) * radiusX);
            int y = Math.round(cy + (float) Math.sin(angle) * radiusY);
            layoutAt(getChildAt(i + 1), x, y);
        }
    }

    // Two columns below the gateway; an odd last node is centred.
    private void layoutTree(int width) {
        View gateway = getChildAt(0);
        int cx = width / 2;
        // Centring the gateway at half its height below the top padding puts its top edge exactly
        // on the padding.
        int trunkBottom = getPaddingTop() + gateway.getMeasuredHeight() / 2;
        layoutAt(gateway, cx, trunkBottom);
        int peripheralCount = getChildCount() - 1;
        int columns = 2;
        // Child 1 always exists here, because the tree layout is used only with more than six
        // peripherals.
        int rowHeight = getChildAt(1).getMeasuredHeight();
        int rowGap = dp(14);
        // gateway.getBottom() is valid only because the gateway was laid out just above. The 38dp
        // gap leaves room for the trunk and branch lines.
        int firstRowY = gateway.getBottom() + dp(38) + rowHeight / 2;
        int leftX = width * 27 / 100;
        int rightX = width * 73 / 100;
        for (int i = 0; i < peripheralCount; i++) {
            int row = i / columns;
            int x;
            // Example with 7 peripherals: indices 0 to 5 alternate left and right over rows 0 to
            // 2, and index 6 sits alone in row 3 at the centre.
            if (peripheralCount % columns == 1 && i == peripheralCount - 1) x = cx;
            else x = i % columns == 0 ? leftX : rightX;
            int y = firstRowY + row * (rowHeight + rowGap);
            layoutAt(getChildAt(i + 1), x, y);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // When only the gateway exists, a localized hint is drawn 34dp above the bottom, and the
        // children are then painted over it.
        if (getChildCount() <= 1) {
            canvas.drawText(AppText.localizeComposite(getContext(), "扫描完成后显示同一局域网设备"), getWidth() / 2f, getHeight() - dp(34), emptyPaint);
            super.dispatchDraw(canvas);
            return;
        }
        // Lines are drawn before super.dispatchDraw so that the node cards paint over the line
        // ends.
        if (usesTreeLayout()) drawTreeConnections(canvas);
        else drawRingConnections(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawRingConnections(Canvas canvas) {
        View center = getChildAt(0);
        // Endpoints come from the laid-out bounds, so the spokes follow the actual positions
        // chosen by layoutRing.
        float cx = (center.getLeft() + center.getRight()) / 2f;
        float cy = (center.getTop() + center.getBottom()) / 2f;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            canvas.drawLine(cx, cy, (child.getLeft() + child.getRight()) / 2f, (child.getTop() + child.getBottom()) / 2f, linePaint);
        }
    }

    private void drawTreeConnections(Canvas canvas) {
        View gateway = getChildAt(0);
        float cx = (gateway.getLeft() + gateway.getRight()) / 2f;
        float startY = gateway.getBottom();
        float busY = startY;
        // busY becomes the lowest point 10dp above any child's top, so the trunk reaches the
        // branch level of the last row.
        for (int i = 1; i < getChildCount(); i++) busY = Math.max(busY, getChildAt(i).getTop() - dp(10));
        canvas.drawLine(cx, startY, cx, busY, linePaint);
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childY = child.getTop() - dp(10);
            float childX = (child.getLeft() + child.getRight()) / 2f;
            // Each child gets a horizontal branch from the trunk, 10dp above its top, then a short
            // drop to its top edge. For a centred odd last node the branch has zero length.
            canvas.drawLine(cx, childY, childX, childY, linePaint);
            canvas.drawLine(childX, childY, childX, child.getTop(), linePaint);
        }
    }

    private boolean usesTreeLayout() {
        // Seven or more peripherals switch to the tree. onMeasure, onLayout and dispatchDraw all
        // check this same condition.
        return getChildCount() - 1 > 6;
    }

    private void addNode(NodeData data) {
        nodes.add(data);
        TopologyNodeView view = new TopologyNodeView(getContext(), data);
        // Every node built in setTopology is clickable, so each one gets a click handler.
        if (data.clickable) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after setTopology still
                    // receives clicks. A null listener means taps are ignored.
                    if (listener != null) {
                        listener.onNodeClick(data.title, data.type, data.devices, data.gateway);
                    }
                }
            });
        }
        addView(view);
    }

    private void layoutAt(View child, int cx, int cy) {
        // Centres the child on the given point using its measured size, so onMeasure must have run
        // first.
        int left = cx - child.getMeasuredWidth() / 2;
        int top = cy - child.getMeasuredHeight() / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private GradientDrawable roundRect(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels for layout sizes. sp below stays a float because it only sets
        // text size.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float sp(int value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Fixed description of one node. center picks the larger, accented styling, and gateway picks
     * the form of the accessibility description.
     */
    private static final class NodeData {
        private final String title;
        private final boolean titleGenerated;
        private final String type;
        private final String subtitle;
        private final List<DeviceInfo> devices;
        private final boolean gateway;
        private final boolean center;
        private final boolean clickable;

        private NodeData(String title, boolean titleGenerated, String type, String subtitle, List<DeviceInfo> devices,
                 boolean gateway, boolean center, boolean clickable) {
            this.title = title;
            this.titleGenerated = titleGenerated;
            this.type = type;
            this.subtitle = subtitle;
            this.devices = devices;
            this.gateway = gateway;
            this.center = center;
            this.clickable = clickable;
        }
    }

    /**
     * A card with the type icon, a one-line title and a one-line subtitle stacked and centred.
     * Both text lines are cut with an ellipsis.
     */
    private static final class TopologyNodeView extends LinearLayout {
        private TopologyNodeView(Context context, NodeData data) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(dp(5), dp(5), dp(5), dp(5));
            setBackground(background(data.center));
            setClickable(data.clickable);
            setFocusable(data.clickable);

            DeviceTypeIconView icon = new DeviceTypeIconView(context);
            icon.setDeviceType(data.type);
            addView(icon, new LayoutParams(dp(data.center ? 27 : 23), dp(data.center ? 27 : 23)));
            LocalizedTextView title = label(data.title, data.center ? 11f : 10f, data.center ? ACCENT : TEXT, Typeface.BOLD);
            // The raw title is replaced by the localized device name, taking titleGenerated into
            // account.
            title.setRawText(AppText.localizeDeviceName(context, data.title, data.titleGenerated));
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER);
            addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LocalizedTextView subtitle = label(data.subtitle, 9f, data.center ? BLUE : MUTED, Typeface.NORMAL);
            subtitle.setRawText(data.subtitle);
            subtitle.setMaxLines(1);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setGravity(Gravity.CENTER);
            addView(subtitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The spoken description reads as gateway label, name, subtitle for the gateway, and
            // as name, localized type, subtitle for the other nodes.
            String node = AppText.localizeDeviceName(context, data.title, data.titleGenerated);
            setContentDescription(data.gateway
                ? AppText.localize(context, "网络网关") + ", " + node + ", " + data.subtitle
                : node + ", " + AppText.localize(context, data.type) + ", " + data.subtitle);
        }

        private LocalizedTextView label(String text, float sp, int color, int style) {
            LocalizedTextView view = new LocalizedTextView(getContext());
            view.setText(text);
            view.setTextSize(sp);
            view.setTextColor(color);
            view.setTypeface(Typeface.DEFAULT, style);
            return view;
        }

        private GradientDrawable background(boolean center) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(center ? Color.rgb(20, 58, 53) : SURFACE_RAISED);
            drawable.setCornerRadius(dp(7));
            drawable.setStroke(dp(1), center ? Color.rgb(31, 99, 83) : BORDER);
            return drawable;
        }

        /**
         * Repeats the outer helper because this static nested class cannot call the outer
         * instance's dp.
         */
        private int dp(int value) {
            return Math.round(value * getResources().getDisplayMetrics().density);
        }
    }
}
