/*
 * Builds themed Android screens in code: page sets the window colors, a header with a back control
 * and a scrolling body, and returns that body for the caller to fill. Afterwards, sections
 * regroups the body's children into cards, and decorate walks the tree so that control can style
 * each widget by its type. control passes buttons to button and link, and those helpers in turn
 * use shape, icon and dp. Every color and radius is looked up through ThemeColors.get at the
 * moment of each call or draw, so views pick up whatever that lookup returns at that time.
 */
package io.github.dallevio.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class UiKit {
    /**
     * Converts a dp count to whole pixels by scaling with the display density and rounding to the
     * nearest integer; for example, 3 at density 2.75 gives 8.25, which rounds to 8.
     */
    static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * The radius argument goes through the theme's radius() before dp conversion, so the final
     * corner size depends on the theme. When stroke is true, a 1dp outline in the theme's line
     * color is added.
     */
    static GradientDrawable shape(Context context, int fill, int radius, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, ThemeColors.get(context).radius(radius)));
        if (stroke) drawable.setStroke(dp(context, 1), ThemeColors.get(context).line);
        return drawable;
    }

    /**
     * Draws the full-screen backdrop. The theme is read inside draw rather than when the drawable
     * is created, so a redraw reflects the current theme.
     */
    static Drawable pageBackground(Context context) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                ThemeColors colors = ThemeColors.get(context);
                Rect bounds = getBounds();
                // Fills every pixel first, which is why getOpacity can report OPAQUE.
                canvas.drawColor(colors.bg);
                if (colors.id.equals("graphite")) {
                    paint.setColor(0x0bffffff);
                    paint.setStrokeWidth(UiKit.dp(context, 1));
                    // Grid lines are spaced one step apart, starting at the left and top edges. At
                    // density 2 the step is 112px, so a 1080px-wide screen gets vertical lines at
                    // 0, 112, … 1008, which is 10 lines.
                    int step = UiKit.dp(context, 56);
                    for (int x = bounds.left; x < bounds.right; x += step)
                        canvas.drawLine(x, bounds.top, x, bounds.bottom, paint);
                    for (int y = bounds.top; y < bounds.bottom; y += step)
                        canvas.drawLine(bounds.left, y, bounds.right, y, paint);
                } else if (colors.id.equals("felt")) {
                    // Radial glow centred at the top middle with a radius equal to the bounds
                    // width. The radius is clamped to at least 1 because RadialGradient rejects a
                    // radius of zero or less, which an empty bounds would otherwise produce.
                    paint.setShader(new RadialGradient(bounds.centerX(), bounds.top,
                        Math.max(1, bounds.width()), 0x0affffff, 0x00000000, Shader.TileMode.CLAMP));
                    canvas.drawRect(bounds, paint);
                    // Clears the shader so the shared paint does not carry the gradient into the
                    // next draw.
                    paint.setShader(null);
                }
            }

            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter colorFilter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }


    /**
     * Pads the view by the system bar insets. On API 30 and above, the bottom padding is the
     * larger of the navigation bar and the keyboard height, so content stays above an open
     * keyboard. The insets are returned unchanged rather than consumed.
     */
    static void insets(View view) {
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // Asks for an inset pass now, because the listener only runs when insets are dispatched.
        view.requestApplyInsets();
    }

    static void window(Activity activity) {
        activity.getWindow().setStatusBarColor(ThemeColors.get(activity).bg);
        activity.getWindow().setNavigationBarColor(ThemeColors.get(activity).surface);
        // Replaces all system UI visibility flags: light themes get both light-bar flags (dark
        // icons), and other themes get 0, which clears them.
        activity.getWindow().getDecorView().setSystemUiVisibility(ThemeColors.get(activity).light
            ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
    }

    /**
     * The sp value is passed to setTextSize, whose default unit is scaled pixels. Line spacing
     * adds 3dp on top of the normal line height.
     */
    static TextView label(Context context, String text, int sp, int color, boolean emphasis) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(context, 3), 1f);
        if (emphasis) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    static void button(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", primary ? Typeface.BOLD : Typeface.NORMAL));
        // ColorStateList picks the first state set that matches, so the disabled entry must come
        // before the empty catch-all set.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},
            new int[]{ThemeColors.get(context).quiet,primary?ThemeColors.get(context).onAccent:ThemeColors.get(context).ink}));
        StateListDrawable drawable = new StateListDrawable();
        // The disabled background is added first for the same first-match reason; otherwise the
        // empty state set would also match disabled buttons.
        drawable.addState(new int[]{-android.R.attr.state_enabled}, shape(context,ThemeColors.get(context).soft,10,true));
        // Primary buttons get an accent fill without an outline, while others get a surface fill
        // with an outline. Both wear a ripple in the accent color at 0x33 alpha.
        drawable.addState(new int[]{}, new RippleDrawable(ColorStateList.valueOf(ThemeColors.get(context).alpha(ThemeColors.get(context).accent,0x33)),
            shape(context,primary?ThemeColors.get(context).accent:ThemeColors.get(context).surface,10,!primary),null));
        button.setBackground(drawable);
        button.setElevation(0);
        // Removing the state list animator together with zero elevation stops the platform button
        // from adding its own press shadow.
        button.setStateListAnimator(null);
        button.setMinHeight(dp(context,50));
        button.setMinimumHeight(dp(context,50));
        button.setPadding(dp(context,16),dp(context,12),dp(context,16),dp(context,12));
        // Margins are changed only when the button already has LinearLayout params, so styling a
        // button that has not yet been added to a LinearLayout leaves its margins untouched.
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linear=(LinearLayout.LayoutParams)params;
            linear.height=LinearLayout.LayoutParams.WRAP_CONTENT;linear.topMargin=dp(context,6);linear.bottomMargin=dp(context,6);button.setLayoutParams(linear);
        }
    }

    /**
     * Switch and RadioButton are subclasses of Button, so they must be tested before the Button
     * branch; otherwise they would be restyled as plain buttons.
     */
    static void control(View view) {
        Context context = view.getContext();
        if (view instanceof Switch) {
            Switch toggle = (Switch) view;
            toggle.setTextColor(ThemeColors.get(context).ink);
            toggle.setTextSize(16);
            toggle.setSwitchPadding(dp(context, 12));
            toggle.setMinHeight(dp(context,52));
            toggle.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},
                new int[]{ThemeColors.get(context).accent, ThemeColors.get(context).quiet}));
            toggle.setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},
                new int[]{ThemeColors.get(context).line, ThemeColors.get(context).line}));
        } else if (view instanceof RadioButton) {
            RadioButton radio=(RadioButton)view;radio.setTextColor(ThemeColors.get(context).ink);radio.setTextSize(15);radio.setMinHeight(dp(context,48));radio.setButtonTintList(ColorStateList.valueOf(ThemeColors.get(context).accent));
        } else if (view instanceof Button) {
            Button button = (Button) view;
            // The view's tag chooses the variant. A "primary" tag gives the filled style. A "link"
            // tag first gets the non-primary style, and then link overrides its gravity, text
            // color, background and margins.
            button(button, "primary".equals(view.getTag()));
            if ("link".equals(view.getTag())) link(button);
        } else if (view instanceof EditText) {
            EditText edit=(EditText)view; edit.setTextSize(16);edit.setTextColor(ThemeColors.get(context).ink);edit.setHintTextColor(ThemeColors.get(context).muted);edit.setMinHeight(dp(context,52));edit.setPadding(dp(context,14),dp(context,12),dp(context,14),dp(context,12));
            // The focused state is added before the empty catch-all so that it can match. Focus
            // shows a 2dp accent outline on the surface color, and the unfocused field shows a 1dp
            // line outline on the page background.
            StateListDrawable drawable=new StateListDrawable();GradientDrawable focused=shape(context,ThemeColors.get(context).surface,12,true);focused.setStroke(dp(context,2),ThemeColors.get(context).accent);drawable.addState(new int[]{android.R.attr.state_focused},focused);drawable.addState(new int[]{},shape(context,ThemeColors.get(context).bg,12,true));edit.setBackground(drawable);
        } else if (view instanceof Spinner) {
            // Layer 1 is an 18dp down chevron (icon kind 4), anchored right and inset 12dp. The
            // 36dp right padding keeps the selected text clear of it, since 12 + 18 = 30dp plus a
            // 6dp gap.
            LayerDrawable drawable=new LayerDrawable(new Drawable[]{shape(context,ThemeColors.get(context).bg,12,true),icon(context,4,ThemeColors.get(context).muted)});drawable.setLayerWidth(1,dp(context,18));drawable.setLayerHeight(1,dp(context,18));drawable.setLayerGravity(1,Gravity.CENTER_VERTICAL|Gravity.RIGHT);drawable.setLayerInsetRight(1,dp(context,12));view.setBackground(drawable);view.setMinimumHeight(dp(context,52));view.setPadding(dp(context,8),dp(context,4),dp(context,36),dp(context,4));
        } else if (view instanceof SeekBar) {
            SeekBar seek=(SeekBar)view;seek.setProgressTintList(ColorStateList.valueOf(ThemeColors.get(context).accent));seek.setThumbTintList(ColorStateList.valueOf(ThemeColors.get(context).accent));seek.setMinimumHeight(dp(context,44));
        }
    }

    static void link(Button link) {
        Context context = link.getContext();
        link.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        link.setTextColor(ThemeColors.get(context).ink);
        // The ripple is laid over a surface shape with no outline, so links read as rows rather
        // than bordered buttons.
        link.setBackground(new RippleDrawable(ColorStateList.valueOf(ThemeColors.get(context).alpha(ThemeColors.get(context).accent, 0x25)),
            shape(context, ThemeColors.get(context).surface, 8, false), null));
        // Kind 5 draws a right-pointing chevron. Compound drawables need explicit bounds, here
        // 18dp square, or they draw at zero size.
        Drawable chevron = icon(context, 5, ThemeColors.get(context).accent);
        chevron.setBounds(0, 0, dp(context, 18), dp(context, 18));
        link.setCompoundDrawables(null, null, chevron, null);
        link.setCompoundDrawablePadding(dp(context, 8));
        if (link.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) link.getLayoutParams();
            params.topMargin = 0; params.bottomMargin = dp(context, 2); link.setLayoutParams(params);
        }
    }

    /**
     * An unselected item is just a transparent rounded shape. A selected item adds a 22dp by 2dp
     * accent bar centred along the top edge over a soft fill.
     */
    static Drawable navigation(Context context, boolean selected) {
        GradientDrawable base = shape(context, selected ? ThemeColors.get(context).soft : Color.TRANSPARENT, 8, false);
        if (!selected) return base;
        GradientDrawable mark = shape(context, ThemeColors.get(context).accent, 2, false);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{base, mark});
        drawable.setLayerWidth(1, dp(context, 22));
        drawable.setLayerHeight(1, dp(context, 2));
        drawable.setLayerGravity(1, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        return drawable;
    }

    /**
     * Depth-first: each view is styled before its children. Layouts themselves match no branch in
     * control and are left as they are.
     */
    static void decorate(View view) {
        control(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) decorate(((ViewGroup)view).getChildAt(i));
        }
    }


    /**
     * The scroll view gets height 0 with weight 1, so it fills whatever space the header leaves.
     * Insets are attached after setContentView so that the padding applies to the view now in the
     * window. The returned body is the inner vertical layout, not root.
     */
    static LinearLayout page(Activity activity, String title) {
        window(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(pageBackground(activity));
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(activity,12),dp(activity,12),dp(activity,20),dp(activity,12));
        TextView back=label(activity,"‹",32,ThemeColors.get(activity).ink,false);back.setGravity(Gravity.CENTER);back.setContentDescription("返回");back.setOnClickListener(v->activity.onBackPressed());header.addView(back,new LinearLayout.LayoutParams(dp(activity,44),dp(activity,48)));
        header.addView(label(activity,title,21,ThemeColors.get(activity).ink,true)); root.addView(header);
        ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);scroll.setClipToPadding(false);LinearLayout body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(activity,20),dp(activity,4),dp(activity,20),dp(activity,32));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));activity.setContentView(root);insets(root);return body;
    }
    /**
     * Adds a vertical, outlined surface panel that fills the body's width, with a 12dp gap below
     * it, and returns the panel for the caller to fill.
     */
    static LinearLayout card(LinearLayout body){Context c=body.getContext();LinearLayout card=new LinearLayout(c);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(c,18),dp(c,14),dp(c,18),dp(c,16));card.setBackground(shape(c,ThemeColors.get(c).surface,14,true));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.bottomMargin=dp(c,12);body.addView(card,params);return card;}
    /**
     * Builds a collapsible card and returns its content area. An empty summary adds no subtitle,
     * and a null summary throws on isEmpty. Each tap reads the content's current visibility to
     * decide the new state, then swaps the caret glyph and the content description to match, so
     * the three stay in step without a separate flag.
     */
    static LinearLayout fold(LinearLayout body,String title,String summary,boolean open){Context c=body.getContext();LinearLayout card=card(body);LinearLayout head=new LinearLayout(c);head.setGravity(Gravity.CENTER_VERTICAL);head.setMinimumHeight(dp(c,52));LinearLayout texts=new LinearLayout(c);texts.setOrientation(LinearLayout.VERTICAL);texts.addView(label(c,title,17,ThemeColors.get(c).ink,true));if(!summary.isEmpty()){TextView sub=label(c,summary,12,ThemeColors.get(c).muted,false);sub.setPadding(0,dp(c,5),dp(c,8),0);texts.addView(sub);}head.addView(texts,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));TextView caret=label(c,open?"−":"＋",21,ThemeColors.get(c).accent,false);head.addView(caret);card.addView(head);LinearLayout content=new LinearLayout(c);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(0,dp(c,8),0,0);content.setVisibility(open?View.VISIBLE:View.GONE);card.addView(content);head.setFocusable(true);head.setContentDescription(title+(open?"，已展开":"，点击展开"));head.setOnClickListener(v->{boolean nowOpen=content.getVisibility()!=View.VISIBLE;content.setVisibility(nowOpen?View.VISIBLE:View.GONE);caret.setText(nowOpen?"−":"＋");head.setContentDescription(title+(nowOpen?"，已展开":"，点击展开"));});return content;}
    /**
     * Regroups the body's existing children into cards. A plain TextView whose size is 18sp or
     * more (the pixel size divided by scaledDensity) starts a new card, and the first child always
     * opens one. For example, [18sp text, field, 14sp text, 20sp text, button] yields two cards:
     * the first three children in one, the last two in the other. All of them are then styled
     * through decorate.
     */
    static void sections(LinearLayout body){List<View> existing=new ArrayList<>();for(int i=0;i<body.getChildCount();i++)existing.add(body.getChildAt(i));body.removeAllViews();LinearLayout section=null;for(View child:existing){boolean heading=child instanceof TextView&&!(child instanceof Button)&&!(child instanceof EditText)&&((TextView)child).getTextSize()/child.getResources().getDisplayMetrics().scaledDensity>=18;if(section==null||heading)section=card(body);section.addView(child);}decorate(body);}

    /**
     * Stroked line icons drawn in a 24-unit box that is scaled to the bounds. Kinds 0, 1, 2, 4 and
     * 5 have their own shapes, and any other value, including 3, draws a circle with eight short
     * rays.
     */
    static Drawable icon(Context context, int kind, int color) {
        return new Drawable() {
            private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
            // save and restore wrap the translate and scale so they do not leak into the caller's
            // canvas. The rays sit at angles i·π/4, running from radius 8 to radius 10 around the
            // centre (12,12).
            @Override public void draw(Canvas canvas){canvas.save();Rect b=getBounds();canvas.translate(b.left,b.top);canvas.scale(b.width()/24f,b.height()/24f);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.7f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);if(kind==0){canvas.drawRoundRect(4,8,10,19,3,3,paint);canvas.drawRoundRect(14,5,20,16,3,3,paint);canvas.drawLine(8,5,16,19,paint);}else if(kind==1){Path p=new Path();p.moveTo(12,3);p.lineTo(15,9);p.lineTo(21,12);p.lineTo(15,15);p.lineTo(12,21);p.lineTo(9,15);p.lineTo(3,12);p.lineTo(9,9);p.close();canvas.drawPath(p,paint);}else if(kind==2){canvas.drawRoundRect(5,3,19,21,3,3,paint);canvas.drawCircle(12,9,2,paint);canvas.drawLine(9,16,15,16,paint);}else if(kind==4){canvas.drawLine(6,9,12,15,paint);canvas.drawLine(12,15,18,9,paint);}else if(kind==5){canvas.drawLine(9,6,15,12,paint);canvas.drawLine(15,12,9,18,paint);}else{canvas.drawCircle(12,12,4,paint);for(int i=0;i<8;i++){double a=Math.PI*i/4;canvas.drawLine(12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,paint);}}canvas.restore();}
            @Override public void setAlpha(int alpha){}
            @Override public void setColorFilter(ColorFilter colorFilter){}
            // Reported as translucent because only the strokes are painted and the rest of the
            // bounds stays see-through.
            @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
        };
    }
}
