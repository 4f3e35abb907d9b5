/*
 * Builds the TV screen in code, without layout resources: a left column with branding, a status
 * card and pairing steps, and a scrollable right column of large remote-friendly buttons. onCreate
 * starts OverlayService and lays out the fixed parts, leaving statusLayout and actionsLayout
 * empty. onResume registers the activity's listener in OverlayState and posts refreshRunnable, and
 * onPause undoes both. refreshState reads the shared OverlayState fields and the "pairings"
 * preferences, and rebuilds both dynamic areas only when a signature of that state differs from
 * lastState. The helpers at the end make the buttons, cards, rows, margins and dp sizes used by
 * both paths.
 */
package com.quarinix.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import unnamed.ButtonAction;
import unnamed.ButtonClickListener;
import unnamed.CollectionUtils;
import unnamed.CommandTask;
import unnamed.ConfirmListener;
import unnamed.Device;
import unnamed.DeviceNameComparator;
import unnamed.FocusScaleListener;
import unnamed.ListUtils;
import unnamed.OverlayState;
import unnamed.PendingPairing;
import unnamed.RefreshLoop;
import unnamed.ServiceLauncher;
import unnamed.SocketTask;
import unnamed.StateChangeReceiver;
import unnamed.Strings;
import unnamed.SubtitleOverlay;
import unnamed.ViewTask;

/**
 * واجهة التلفزيون: بطاقة الحالة وخطوات الربط في عمود، وأزرار الإجراءات في عمود
 * ثانٍ داخل ScrollView ليتنقل المستخدم بينها بالريموت.
 */
public final class MainActivity extends Activity {

    public static final int STABILITY_FLAGS = 0;

    // ألوان واضحة عالية التباين.
    public final int BG = 0xFF0B0F17;
    /**
     * CARD fills the status, how-to and pairing cards; ACCENT fills focused or pressed buttons and
     * the not-connected dot; OK and WARN colour the dots for a granted or missing state; MUTED is
     * used for secondary text.
     */
    public final int CARD = 0xFF151B27;
    public final int ACCENT = 0xFF7C6CFF;
    public final int OK = 0xFF2ED47A;
    public final int WARN = 0xFFFF5D6C;
    public final int MUTED = 0xFF9AA4B5;

    /**
     * Bound to the main looper, so refreshRunnable runs on the UI thread, where views may be
     * touched; it is posted in onResume and removed in onPause.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final RefreshLoop refreshRunnable = new RefreshLoop(this);
    // المستمع الذي يُسجَّل في OverlayState ليُستدعى عند تغيّر الحالة.
    public final StateChangeReceiver listener = new StateChangeReceiver(this, (byte) 0);
    /**
     * Both columns start empty in onCreate and are cleared and refilled by refreshState whenever
     * the state signature changes.
     */
    public LinearLayout actionsLayout;
    public LinearLayout statusLayout;
    /**
     * Starts empty, and the list's toString always begins with "[", so the first refreshState call
     * always draws.
     */
    public String lastState = "";

    // العنوان المحلي (IPv4) للشاشة على الشبكة، أو null إن لم يوجد.
    public static String getLocalIpAddress() {
        // Any exception, including a failure while enumerating interfaces or addresses, makes the
        // method return null through the catch below.
        try {
            ArrayList<NetworkInterface> networkInterfaces = Collections.list(
                    NetworkInterface.getNetworkInterfaces());
            ArrayList<NetworkInterface> activeInterfaces = new ArrayList<>();
            Iterator<NetworkInterface> interfaceIterator = networkInterfaces.iterator();
            while (interfaceIterator.hasNext()) {
                NetworkInterface networkInterface = interfaceIterator.next();
                if (!networkInterface.isUp()) {
                    continue;
                }
                if (networkInterface.isLoopback()) {
                    continue;
                }
                activeInterfaces.add(networkInterface);
            }
            // Addresses are gathered in interface order, so the result is the first IPv4 address
            // of the first matching interface that has one; IPv6-only setups give null.
            ArrayList<InetAddress> addresses = new ArrayList<>();
            Iterator<NetworkInterface> it = activeInterfaces.iterator();
            while (it.hasNext()) {
                NetworkInterface iface = it.next();
                ArrayList<InetAddress> list = Collections.list(iface.getInetAddresses());
                addresses.addAll(list);
            }
            InetAddress firstIpv4Address = null;
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    firstIpv4Address = address;
                    break;
                }
            }
            return firstIpv4Address != null ? firstIpv4Address.getHostAddress() : null;
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ابدأ خدمة الطبقة العائمة.
        Intent serviceIntent = new Intent(this, OverlayService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceLauncher.startForegroundCompat(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // Forces right-to-left layout for the whole window, so the first child added to a
        // horizontal row (the brand icon, the left column) appears on the right.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout left = createColumn();
        LinearLayout brandRow = new LinearLayout(left.getContext());
        brandRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(brandRow.getContext());
        iconView.setImageResource(R.mipmap.ic_launcher);
        brandRow.addView(iconView, new LinearLayout.LayoutParams(dp(72), dp(72)));

        LinearLayout title = createColumn();
        title.setPadding(dp(16), 0, dp(16), 0);
        TextView brandTitle = createTextView("ترجم لايف", 34f, 0xFFFFFFFF, true);
        title.addView(brandTitle);
        TextView brandSubtitle = createTextView("ترجمة فورية لكلام الألعاب على شاشتك", 17f, MUTED, false);
        title.addView(brandSubtitle);
        brandRow.addView(title);
        left.addView(brandRow);

        LinearLayout statusCard = createColumn();
        statusCard.setBackground(createRoundedBackground(CARD, 18, 0));
        statusCard.setPadding(dp(24), dp(20), dp(24), dp(20));
        // Kept as a field so refreshState can clear and refill this card; until then it shows only
        // its background and padding.
        statusLayout = statusCard;
        left.addView(statusCard, createTopMarginParams(28));

        // كرت «طريقة الربط».
        LinearLayout how = createColumn();
        how.setBackground(createRoundedBackground(CARD, 18, 0));
        how.setPadding(dp(24), dp(20), dp(24), dp(20));
        TextView howTitle = createTextView("طريقة الربط", 19f, 0xFFFFFFFF, true);
        how.addView(howTitle);
        String[] steps = {
                "١. شغّل برنامج «ترجم لايف» على الكمبيوتر.",
                "٢. اضغط هنا على «إقران كمبيوتر جديد».",
                "٣. على الكمبيوتر اضغط «بحث عن الشاشة» ثم اختر شاشتك.",
                "٤. تأكد إن الرقم المكوّن من ٦ أرقام نفسه على الجهازين ووافق."
        };
        // Each step becomes a muted TextView with an 8dp top margin, in array order.
        Iterator stepIterator = ListUtils.listOf(steps).iterator();
        while (stepIterator.hasNext()) {
            String stepText = (String) stepIterator.next();
            TextView stepView = createTextView(stepText, 16f, MUTED, false);
            how.addView(stepView, createTopMarginParams(8));
        }
        left.addView(how, createTopMarginParams(20));

        // Left empty here; refreshState fills it with the pairing area, permission, demo and
        // paired-device buttons.
        actionsLayout = createColumn();

        // عمود التفاصيل أعرض قليلاً من عمود الأزرار.
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(BG);
        root.setPadding(dp(56), dp(40), dp(56), dp(32));
        // Width 0 with weights 1.1 and 1.0 splits the space left after padding and the 40dp
        // spacer, so the details column gets about 52% (1.1 / 2.1) and the buttons column about
        // 48%.
        root.addView(left, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.1f));
        // A 40dp wide, 1px tall empty view that only separates the two columns.
        root.addView(new View(root.getContext()), new LinearLayout.LayoutParams(dp(40), 1));
        // The actions column sits in a ScrollView so a long paired-device list can still be
        // reached with the remote.
        ScrollView actionsScroll = new ScrollView(root.getContext());
        actionsScroll.addView(actionsLayout);
        root.addView(actionsScroll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        setContentView(root);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registration and the first post happen on every resume, matched by the removals in
        // onPause, so the listener is not left in the shared OverlayState list while the activity
        // is paused.
        OverlayState.listeners.add(this.listener);
        this.handler.post(this.refreshRunnable);
    }

    @Override
    public final void onPause() {
        // Removed before super.onPause so no refresh is queued or triggered once pausing has
        // begun.
        OverlayState.listeners.remove(this.listener);
        this.handler.removeCallbacks(this.refreshRunnable);
        super.onPause();
    }

    /** يُعيد رسم الحالة (إقران/أجهزة) عند تغيّرها فقط، ويحافظ على التركيز. */
    public final void refreshState() {
        // OverlayState.service is null until the service is up; then the overlay permission is
        // checked against the service's overlay window context, otherwise against this activity.
        OverlayService service = OverlayState.service;
        boolean hasOverlayPermission;
        if (service != null) {
            hasOverlayPermission = Settings.canDrawOverlays(service.overlayWindow.context);
        } else {
            new SubtitleOverlay(this);
            hasOverlayPermission = Settings.canDrawOverlays(this);
        }
        PendingPairing pending = OverlayState.pending;
        // Integer division truncates: with pairingUntil 90,900 ms ahead this gives 90; once the
        // deadline has passed the negative result is clamped to 0.
        long remainingSeconds = (OverlayState.pairingUntil - System.currentTimeMillis()) / 1000L;
        if (remainingSeconds < 0) {
            remainingSeconds = 0;
        }

        // The "pairings" file holds the tv_id entry plus one entry per paired device under keys
        // starting with "p_".
        SharedPreferences prefs = getSharedPreferences("pairings", MODE_PRIVATE);
        String tvId = prefs.getString("tv_id", null);
        // On first run an id of 16 random bytes is made and stored; Base64 without wrapping turns
        // it into a 24-character string, and later calls reuse the stored value.
        if (tvId == null) {
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            tvId = Base64.encodeToString(id, Base64.NO_WRAP);
            prefs.edit().putString("tv_id", tvId).apply();
        }
        ArrayList<Device> devices = new ArrayList<>();
        SharedPreferences preferences = prefs;
        // Keys without the "p_" prefix, such as tv_id, are skipped; for a key "p_abc" the device
        // id is "abc".
        for (String key : preferences.getAll().keySet()) {
            if (!key.startsWith("p_")) {
                continue;
            }
            String raw = preferences.getString(key, null);
            Device device = null;
            if (raw != null) {
                // The stored value is split on '|', and only the first part is used here: Base64
                // text decoded as UTF-8 to give the device name.
                List parts = Strings.split(raw, new char[]{'|'});
                String id = key.startsWith("p_") ? key.substring(2) : key;
                device = new Device(id,
                        new String(Base64.decode((String) parts.get(0), Base64.NO_WRAP), StandardCharsets.UTF_8));
            }
            if (device != null) {
                devices.add(device);
            }
        }
        DeviceNameComparator deviceNameComparator = new DeviceNameComparator();
        List<Device> sortedDevices;
        // Zero or one device needs no sorting and is just copied; otherwise the array is sorted
        // with DeviceNameComparator, and Arrays.sort on objects is stable, so devices that compare
        // equal keep their preference-map order.
        if (devices.size() <= 1) {
            sortedDevices = CollectionUtils.toList(devices);
        } else {
            Object[] sortedArray = devices.toArray(new Object[0]);
            DeviceNameComparator sorter = deviceNameComparator;
            if (sortedArray.length > 1) {
                Arrays.sort(sortedArray, sorter);
            }
            List asList = Arrays.asList(sortedArray);
            sortedDevices = asList;
        }

        // The redraw key is the toString of these values, and the redraw only happens when it
        // changes. Because remainingSeconds is in it, an open pairing window redraws about once a
        // second and nothing else does. Whether the window is open is in it too, since the last
        // second and a closed window both show 0. A pending request's card shows neither, so while
        // it is up the passing time does not redraw and move the focus back to approve.
        String stateSignature = ListUtils.listOf(service != null, hasOverlayPermission,
                pending != null ? pending.code : null, pending != null ? null : Long.valueOf(remainingSeconds),
                pending == null && System.currentTimeMillis() < OverlayState.pairingUntil,
                OverlayState.connectedDevice,
                OverlayState.statusText,
                sortedDevices,
                getLocalIpAddress()).toString();
        if (stateSignature.equals(this.lastState)) {
            return;
        }

        LinearLayout actionsRoot = this.actionsLayout;
        // Captured before the views are removed, because removing the focused button drops focus;
        // true when focus was inside the actions column or nowhere, so focus is not pulled away
        // from elsewhere.
        boolean shouldKeepFocus = actionsRoot.findFocus() != null || getCurrentFocus() == null;
        this.lastState = stateSignature;

        statusLayout.removeAllViews();
        TextView statusHeader = createTextView("الحالة", 19f, 0xFFFFFFFF, true);
        statusLayout.addView(statusHeader);
        String deviceText;
        // لون النقطة: أخضر عند الاتصال بكمبيوتر، وإلا لون التمييز.
        String dotText;
        int dotColor;
        // Three status texts: connected (with the device name), service running but waiting, or
        // service still starting.
        boolean isConnected = OverlayState.connectedDevice != null;
        if (isConnected) {
            deviceText = "متصل بـ " + OverlayState.connectedDevice + " — الترجمة شغالة";
        } else if (service != null) {
            deviceText = "جاهز وفي انتظار الكمبيوتر";
        } else {
            deviceText = "جاري التشغيل…";
        }
        dotText = deviceText;
        // Only a live connection shows green; waiting and starting both show ACCENT.
        dotColor = isConnected ? OK : ACCENT;
        statusLayout.addView(createStatusRow(dotText, dotColor));
        String permissionText;
        int permissionColor;
        if (hasOverlayPermission) {
            permissionText = "إذن الظهور فوق التطبيقات: مفعّل";
            permissionColor = OK;
        } else {
            permissionText = "إذن الظهور فوق التطبيقات: غير مفعّل";
            permissionColor = WARN;
        }
        String permissionText2 = permissionText;
        statusLayout.addView(createStatusRow(permissionText2, permissionColor));
        String localIp = getLocalIpAddress();
        String ipRow = "عنوان الشاشة على الشبكة: " + (localIp != null ? localIp : "غير متصل بالشبكة");
        String ipRow2 = ipRow;
        statusLayout.addView(createStatusRow(ipRow2, MUTED));
        // The free-form status line is added only when OverlayState.statusText is neither null nor
        // empty.
        if (!Strings.isNullOrEmpty(OverlayState.statusText)) {
            TextView statusText = createTextView(OverlayState.statusText, 15f, MUTED, false);
            statusLayout.addView(statusText, createTopMarginParams(10));
        }

        // Rebuilt in a fixed order: one of three pairing areas, then the permission button if
        // needed, the demo button, and the paired-device list.
        actionsRoot.removeAllViews();

        // A pending request takes priority over an open pairing window, matching the signature,
        // which drops the countdown while a request is shown.
        if (pending != null) {
            LinearLayout card = createColumn();
            card.setBackground(createRoundedBackground(CARD, 18, 0));
            card.setPadding(dp(24), dp(22), dp(24), dp(22));
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.addView(createTextView("طلب إقران من: " + pending.label, 18f, 0xFFFFFFFF, true));

            TextView hint = createTextView("تأكد إن نفس الرقم ظاهر على الكمبيوتر", 16f, MUTED, false);
            card.addView(hint, createTopMarginParams(6));
            String code = pending.code;
            // Splits a code such as "482913" into "482  913" for reading; the code needs at least
            // three characters or substring throws.
            String code2 = code.substring(0, 3) + "  " + code.substring(3);
            TextView codeText = createTextView(code2, 56f, 0xFFFFFFFF, true);
            // Forces left-to-right so the digits keep their order inside the right-to-left layout.
            codeText.setTextDirection(View.TEXT_DIRECTION_LTR);
            codeText.setLetterSpacing(0.1f);
            card.addView(codeText, createTopMarginParams(10));

            Button approve = createButton("الرقم مطابق — وافق", true, new ConfirmListener(pending, (byte) 0));
            // Posted to the button's own queue, so ViewTask runs only after the button has been
            // attached to the window.
            approve.post(new ViewTask(approve, (byte) 0));
            card.addView(approve, createTopMarginParams(14));
            Button reject = createButton("رفض", false, new ConfirmListener(pending, (byte) 1));
            card.addView(reject, createTopMarginParams(10));
            actionsRoot.addView(card);
        } else if (System.currentTimeMillis() < OverlayState.pairingUntil) {
            LinearLayout card = createColumn();
            card.setBackground(createRoundedBackground(CARD, 18, 0));
            card.setPadding(dp(24), dp(22), dp(24), dp(22));
            card.addView(createTextView("وضع الإقران مفتوح", 19f, 0xFFFFFFFF, true));

            TextView instruction = createTextView("على الكمبيوتر اضغط «بحث عن الشاشة» واختر هذه الشاشة.", 16f, MUTED, false);
            card.addView(instruction, createTopMarginParams(6));
            String timerText = "يُغلق تلقائيًا بعد " + (remainingSeconds / 60L) + ":"
                    + String.format("%02d", Long.valueOf(remainingSeconds % 60L));
            TextView timer = createTextView(timerText, 15f, MUTED, false);
            card.addView(timer, createTopMarginParams(6));
            // The three CommandTask buttons use codes 0 (cancel pairing), 1 (new pairing) and 2
            // (demo).
            Button cancel = createButton("إلغاء الإقران", false, new CommandTask((byte) 0));
            card.addView(cancel, createTopMarginParams(14));
            actionsRoot.addView(card);
        } else {
            Button pairButton = createButton("إقران كمبيوتر جديد", true, new CommandTask((byte) 1));
            actionsRoot.addView(pairButton);
        }

        // Offered only while the overlay permission is missing; the button's action is a
        // StateChangeReceiver bound to this activity with code 1.
        if (!hasOverlayPermission) {
            Button permission = createButton("تفعيل إذن الظهور فوق التطبيقات", false,
                    new StateChangeReceiver(this, (byte) 1));
            actionsRoot.addView(permission, createTopMarginParams(14));
        }

        Button demo = createButton("عرض ترجمة تجريبية", false, new CommandTask((byte) 2));
        actionsRoot.addView(demo, createTopMarginParams(14));

        if (!sortedDevices.isEmpty()) {
            TextView header = createTextView("الأجهزة المقترنة", 18f, 0xFFFFFFFF, true);
            actionsRoot.addView(header, createTopMarginParams(26));

            // One removal button per paired device, in the sorted order, each carrying its Device
            // in a SocketTask.
            for (Device pairedDevice : sortedDevices) {
                Button removeButton = createButton("إزالة «" + pairedDevice.name + "»", false,
                        new SocketTask(this, pairedDevice, (byte) 0));
                actionsRoot.addView(removeButton, createTopMarginParams(10));
            }
        }

        // Focus goes to the first child of the actions column: a plain Button directly, or, for a
        // card, its first Button child, for example approve on a request card or cancel on the
        // countdown card.
        if (shouldKeepFocus && getCurrentFocus() == null) {
            View target = actionsRoot.getChildAt(0);
            if (target != null) {
                if (!(target instanceof Button)) {
                    LinearLayout row = target instanceof LinearLayout ? (LinearLayout) target : null;
                    if (row != null) {
                        // إن كان العنصر الأول بطاقة، يأخذ أول زر داخلها التركيز.
                        int childCount = row.getChildCount();
                        ArrayList<View> buttonCandidates = new ArrayList<>();
                        for (int childIndex = 0; childIndex < childCount; childIndex++) {
                            buttonCandidates.add(row.getChildAt(childIndex));
                        }
                        View firstButton = null;
                        for (View candidateView : buttonCandidates) {
                            if (candidateView instanceof Button) {
                                firstButton = candidateView;
                                break;
                            }
                        }
                        target = firstButton;
                    } else {
                        target = null;
                    }
                }
                if (target != null) {
                    target.requestFocus();
                }
            }
        }
    }

    // زر كبير للريموت: خلفية بلون التمييز وإطار أبيض عند التركيز أو الضغط.
    public final Button createButton(String label, boolean primary, ButtonAction action) {
        // Text, height and colours are sized for viewing from a distance and navigating with a
        // remote.
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(18f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(0xFFFFFFFF);
        button.setMinHeight(dp(64));
        // Removing the state list animator stops the platform's default press elevation, leaving
        // the background drawable and FocusScaleListener as the only focus feedback.
        button.setStateListAnimator(null);
        // StateListDrawable uses the first state set that matches, so focused and pressed come
        // first and the empty set, which matches any state, must be added last.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                createRoundedBackground(ACCENT, 14, 0xFFFFFFFF));
        background.addState(new int[]{android.R.attr.state_pressed},
                createRoundedBackground(ACCENT, 14, 0xFFFFFFFF));
        // Primary buttons rest on a deeper accent tone and secondary ones on a dark grey; both
        // switch to ACCENT with a white border when focused or pressed.
        int normalColor = primary ? 0xFF3B3480 : 0xFF222B3A;
        background.addState(new int[0], createRoundedBackground(normalColor, 14, 0));
        button.setBackground(background);
        button.setOnFocusChangeListener(new FocusScaleListener());
        button.setOnClickListener(new ButtonClickListener(action, this));
        return button;
    }

    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * Fill colour, corner radius in dp, and an optional 3dp border.
     */
    public final GradientDrawable createRoundedBackground(int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dp(radiusDp));
        // A stroke colour of 0 means no border, so fully transparent black cannot be chosen as a
        // border colour.
        if (strokeColor != 0) {
            drawable.setStroke(dp(3), strokeColor);
        }
        return drawable;
    }

    /**
     * A row with a 12dp round coloured dot followed by a white 17sp label, 10dp below the previous
     * row.
     */
    public final LinearLayout createStatusRow(String labelText, int dotColor) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(10), 0, 0);
        View dot = new View(row.getContext());
        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(dotColor);
        dot.setBackground(dotDrawable);
        row.addView(dot, new LinearLayout.LayoutParams(dp(12), dp(12)));
        TextView label = createTextView(labelText, 17f, 0xFFFFFFFF, false);
        label.setPadding(dp(12), 0, dp(12), 0);
        row.addView(label);
        return row;
    }

    public final int dp(int value) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The cast truncates: at density 2.0, dp(72) is 144 px; at density 1.5, dp(3) is 4 px, not
        // 4.5.
        return (int) (value * metrics.density);
    }

    public final TextView createTextView(String textValue, float textSize, int color, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(textValue);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // ANY_RTL makes the paragraph right-to-left if any strongly right-to-left character is
        // present, so mixed Arabic and Latin text, such as a device name, lines up on the right.
        textView.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
        return textView;
    }

    /**
     * Full width, content height, and a top margin given in dp, used to space items stacked in a
     * vertical column.
     */
    public final LinearLayout.LayoutParams createTopMarginParams(int topMarginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topMarginDp);
        return params;
    }

}
