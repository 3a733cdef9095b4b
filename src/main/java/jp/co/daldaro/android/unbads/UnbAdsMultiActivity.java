/*
 * Shows a popup grid of up to nine app ads read from the "multi" array of the shared ad config,
 * and opens each ad's app or store page on tap. onCreate binds the nine slot view trees and hides
 * them. The first window focus runs loadAds, which shuffles and picks the ads; layoutHeader then
 * places the used slots around the screen centre through bindSlot, and startAnimations plays a
 * bounce-in on each visible slot. Later focus gains run refreshAds, which re-checks whether each
 * shown app is installed and redraws and re-animates slots whose state changed. Each slot's button
 * carries the ad's index in the config array as its tag, and onClick uses it to pick the target.
 */
package jp.co.daldaro.android.unbads;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.daldaro.AnKShogiLite.R;

/**
 * 複数広告画面.
 *
 */
public class UnbAdsMultiActivity extends AdPopupActivity {

    /**
     * Holds a fixed set of nine slots, one per view tree view01 to view09. Only the first count
     * slots receive an ad and are laid out; the rest stay hidden.
     */
    class SlotGrid {
        
        /** スロット. */
        Slot[] slots;
        
        /** 実際に表示する個数. */
        int count;
        
        SlotGrid() {
            slots = new Slot[9];
            for (int i = 0; i < slots.length; ++i) {
                slots[i] = new Slot();
            }
            count = 0;
        }
        
        /**
         * Keeps one slot's views, the ad bound to it, and the layout values the views had when
         * bound. metrics[j] always belongs to getViews()[j] (root, content, icon, button, label,
         * badge, overlay), so both must keep seven entries in the same order.
         */
        class Slot {
            
            /** ルート. */
            ViewGroup root;
            /** CONTENT. */
            ViewGroup content;
            /** ICON. */
            ImageView icon;
            /** BUTTON. */
            ImageButton button;
            /** LABEL. */
            TextView label;
            /** BADGE. */
            ImageView badge;
            /** OVERLAY. */
            ImageView overlay;
            
            /** 広告. */
            AdInfo ad;
            
            /** LAYOUT. */
            LayoutBounds[] metrics;
            
            Slot() {
                metrics = new LayoutBounds[7];
                for (int i = 0; i < metrics.length; ++i) {
                    metrics[i] = new LayoutBounds();
                }
            }
            
            /**
             * Copies each view's left and top margins, width and height from its
             * RelativeLayout.LayoutParams into metrics. Every view, the root included, must carry
             * RelativeLayout params, or the cast throws ClassCastException. bindSlot scales from
             * these saved values rather than from the current params, so repeated layouts don't
             * compound the scaling.
             */
            void saveLayout() {
                View[] views = getViews();
                for (int j = 0; j < views.length; ++j) {
                    final View view = views[j];
                    final LayoutBounds bounds = metrics[j];
                    final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    bounds.left = params.leftMargin;
                    bounds.top = params.topMargin;
                    bounds.width = params.width;
                    bounds.height = params.height;
                }
            }
            
            /**
             * Expects a fixed child order: the root's child 0 is the content group, holding icon,
             * button, label and badge as children 0 to 3, and the root's child 1 is the overlay.
             * Must run before bindSlot or animateSlot, since both use these fields and the saved
             * metrics.
             */
            void bindViews(View root) {
                this.root = (ViewGroup) root;
                this.content = (ViewGroup) this.root.getChildAt(0);
                this.icon = (ImageView) this.content.getChildAt(0);
                this.button = (ImageButton) this.content.getChildAt(1);
                this.label = (TextView) this.content.getChildAt(2);
                this.badge = (ImageView) this.content.getChildAt(3);
                this.overlay = (ImageView) this.root.getChildAt(1);
                saveLayout();
            }
            
            View[] getViews() {
                return new View[] { this.root, this.content, this.icon, this.button, this.label, this.badge, this.overlay };
            }
            
            /**
             * Original margins and size of one view, as read by saveLayout.
             */
            class LayoutBounds {
                
                /** X座標. */
                int left;
                
                /** Y座標. */
                int top;
                
                /** 幅. */
                int width;
                
                /** 高さ. */
                int height;
            }
        }
    }
    
    /** 設定. */
    JSONObject config;
        
    /** グリッド. */
    SlotGrid slots = new SlotGrid();

    /**
     * スロットに広告を描画する.
     * 
     * @param slotIndex スロット
     * @param bounds 領域
     */
    void bindSlot(int slotIndex, RectF bounds) {
        // bounds is read as left, top, width and height rather than as edges: right holds the
        // width and bottom the height, which is how layoutHeader builds every RectF. The icon file
        // is the last path segment of the ad's icon entry, resolved against the loader's master
        // path.
        final SlotGrid.Slot slot = slots.slots[slotIndex];
        final Bitmap icon = BitmapFactory.decodeFile(AdCacheLoader.masterPath(AdCacheLoader.lastPathSegment(slot.ad.config.optString("icon"))));
        
        slot.button.setImageBitmap(icon);
        // The tag is the ad's index in the config's multi array; onClick reads it back to find the
        // ad to open.
        slot.button.setTag(slot.ad.index);
        slot.label.setText(slot.ad.config.optString("name"));
        
        // The badge shows only for an ad that isn't installed and whose new date plus one day
        // (86400 seconds) is not yet past. For example, a new date parsed as the start of a day
        // keeps the badge until the same time the next day.
        final boolean badgeVisible;
        if (slot.ad.installed == false) {
            final String s = slot.ad.config.optString("new");
            if (s != null) {
                final double duration = 24.0 * 60.0 * 60.0;
                final Date newDate = AdCacheLoader.parseDate(s, "yyyy-MM-dd");
                final Date nowDate = new Date();
                badgeVisible = (newDate.getTime() / 1000.0 + duration >= nowDate.getTime() / 1000.0);
            } else {
                badgeVisible = false;
            }
        } else {
            badgeVisible = false;
        }
        slot.badge.setVisibility(badgeVisible ? View.VISIBLE : View.INVISIBLE);
        // Installed ads are dimmed to half opacity. View.setAlpha exists only from Honeycomb on,
        // so older versions get the same level through createFadeAnimation, which is given the
        // level twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            slot.content.setAlpha(slot.ad.installed ? 0.5f : 1.0f);
        } else {
            slot.content.setAnimation(createFadeAnimation(0, (slot.ad.installed ? 0.5f : 1.0f), (slot.ad.installed ? 0.5f : 1.0f), null));
        }
        // The overlay's visibility doubles as the recorded installed state that refreshAds
        // compares against.
        slot.overlay.setVisibility(slot.ad.installed ? View.VISIBLE : View.INVISIBLE);
        
        // Scale factor from the slot's original root width to the target width. It is applied only
        // when it is above 1; otherwise the inner views keep their current params. For example, an
        // original width of 100 and a target of 150 give s = 1.5, so a 10 px margin becomes 15 and
        // a 40 px icon becomes 60.
        final float s = bounds.right / slot.metrics[0].width;
        if (s > 1.0f) {
            final View[] views = slot.getViews();
            // Starts at index 2, so root and content are not rescaled here; the root gets its size
            // just below, and the content keeps its own params.
            for (int j = 2; j < views.length; ++j) {
                final View v = views[j];
                final SlotGrid.Slot.LayoutBounds m = slot.metrics[j];
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();

                params.leftMargin = Math.round(m.left * s);
                params.topMargin = Math.round(m.top * s);
                params.width = Math.round(m.width * s);
                params.height = Math.round(m.height * s);
                v.setLayoutParams(params);
            }
        }
        
        // The float bounds are truncated to int here, while the inner views above are rounded.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) bounds.right, (int) bounds.bottom);
        params.setMargins((int) bounds.left, (int) bounds.top, 0, 0);
        slot.root.setLayoutParams(params);
        // A visible root is what marks the slot as in use for startAnimations and refreshAds.
        slot.root.setVisibility(View.VISIBLE);
    }
    
    /**
     * スロットアニメーションを開始する.
     */
    void animateSlot(final int slotIndex) {
        // The pivot is the centre of the root's layout size, which bindSlot set, so this must run
        // after layoutHeader has bound the slot.
        final View view = slots.slots[slotIndex].root;
        final float px = view.getLayoutParams().width / 2f;
        final float py = view.getLayoutParams().height / 2f;
        // l01 ends the chain and does nothing.
        final AnimationListener l01 = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationStart(Animation animation) {}
        };
        final AnimationListener l02 = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(createScaleAnimation(0.2f, 0.95f, 1.0f, px, py, l01));
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationStart(Animation animation) {}
        };
        final AnimationListener l03 = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(createScaleAnimation(0.2f, 1.1f, 0.95f, px, py, l02));
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationStart(Animation animation) {}
        };
        final AnimationListener l04 = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(createScaleAnimation(0.2f, 0.8f, 1.1f, px, py, l03));
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationStart(Animation animation) {}
        };
        final AnimationListener l05 = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.startAnimation(createScaleAnimation(0.2f, 1.4f, 0.8f, px, py, l04));
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationStart(Animation animation) {}
        };
        // The steps run in the reverse of their declaration order. The set below comes first, with
        // a fade given 0.0 and 1.0. Each listener then starts the next scale step when the
        // previous one ends, and each step's second and third arguments pick up where the last
        // left off: 1.0 and 1.4, 1.4 and 0.8, 0.8 and 1.1, 1.1 and 0.95, then 0.95 and 1.0. The
        // chain stops at l01. Passing false lets each child keep its own interpolator.
        final AnimationSet set = new AnimationSet(false);
        set.addAnimation(createScaleAnimation(0.2f, 1.0f, 1.4f, px, py, l05));
        set.addAnimation(createFadeAnimation(0.2f, 0.0f, 1.0f, null));
        // The start offset is set on this set only, not on the steps the listeners start later.
        set.setStartOffset(333);
        view.startAnimation(set);
    }
    
    @Override
    void layoutHeader() {
        // The superclass lays out the header first; the code below places the ad slots.
        super.layoutHeader();
        
        final Point size = getScreenSize();
        final float density = getResources().getDisplayMetrics().density;
        final float smallestWidthDp = Math.min(size.x, size.y) / density;
        final boolean isTablet = (smallestWidthDp >= 600.0f);
        final float screenAspectRatio = size.y / (float) size.x;
        // offset and max are in dp and are multiplied by density before use; max caps each square
        // slot at 196 dp.
        final float offset = 5;
        final float max = 196;
        final float aspectRatio = 16f / 9f;
        
        log("size=(%s,%s) density=%s isTablet=%s screenAspectRatio=%s", size.x, size.y, density, isTablet, screenAspectRatio);
        
        RectF center;
        
        // isPortrait comes from the superclass. In landscape, the slot size is a third of the
        // screen height less 26 dp of padding, capped at 196 dp. Slots are squares, and x and y
        // put one such square at the screen centre; each case offsets its slots from that square.
        if (isPortrait == false) {
            float width = (size.y - 26 * density) / 3.0f;
            // 間隔は上限で切り詰める前の幅から求める
            final float space = width + (offset * density);
            if (width > max * density) {
                width = max * density;
            }
            final float x = (size.x - width) / 2.0f;
            final float y = (size.y - width) / 2.0f;
            
            // In landscape, horizontal spacing shrinks as the screen gets less wide than 16:9. For
            // example, a 16:9 screen gives k = 0.5625 / 0.5625 * 1.25 = 1.25, while vertical
            // spacing stays at the full space.
            float k = (9f / 16f) / screenAspectRatio;
            k = k * 1.25f;
            
            // For a 1920 x 1080 screen at density 3: width = (1080 - 78) / 3 = 334, space = 349, x
            // = 793, y = 373, so margin01 = 436.25 and margin02 = 349.
            final float margin01 = k * space;
            final float margin02 = space;
            
            log("center=(%s,%s,%s,%s)", x, y, width, width);
            
            // Each case lays out count slots as offsets of the centre square, with margin01 as the
            // horizontal step and margin02 as the vertical one. For example, with the numbers
            // above, case 2 puts the two slots at x = 574.875 and 1011.125, both at y = 373. A
            // count of 0 matches no case, so every slot stays hidden.
            switch (slots.count) {
            case 1:
                center = new RectF(x, y, width, width);
                bindSlot(0, center);
                break;
            case 2:
                bindSlot(0, new RectF(x - margin01 / 2, y, width, width));
                bindSlot(1, new RectF(x + margin01 / 2, y, width, width));
                break;
            // Three slots form a triangle: one above the centre and two below it, side by side.
            case 3:
                bindSlot(0, new RectF(x, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x - margin01 / 2, y + margin02 / 2, width, width));
                bindSlot(2, new RectF(x + margin01 / 2, y + margin02 / 2, width, width));
                break;
            case 4:
                bindSlot(0, new RectF(x - margin01 / 2, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x + margin01 / 2, y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x - margin01 / 2, y + margin02 / 2, width, width));
                bindSlot(3, new RectF(x + margin01 / 2, y + margin02 / 2, width, width));
                break;
            // Five slots: four corners a full margin01 out from the centre plus one in the middle,
            // with rows half a margin02 above and below.
            case 5:
                bindSlot(0, new RectF(x - margin01, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x + margin01, y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x, y, width, width));
                bindSlot(3, new RectF(x - margin01, y + margin02 / 2, width, width));
                bindSlot(4, new RectF(x + margin01, y + margin02 / 2, width, width));
                break;
            // Six slots: a 2 x 2 block around the centre, plus one slot level with the centre on
            // each side, one and a half horizontal steps out.
            case 6:
                bindSlot(0, new RectF(x - (3.0f * margin01 / 2), y, width, width));
                bindSlot(1, new RectF(x - margin01 / 2, y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x + margin01 / 2, y - margin02 / 2, width, width));
                bindSlot(3, new RectF(x - margin01 / 2, y + margin02 / 2, width, width));
                bindSlot(4, new RectF(x + margin01 / 2, y + margin02 / 2, width, width));
                bindSlot(5, new RectF(x + (3.0f * margin01 / 2), y, width, width));
                
                break;
            // Seven slots: one in the middle, two above and two below at 7/8 of a horizontal step,
            // and one on each side at 7/4.
            case 7:
                bindSlot(0, new RectF(x - (7.0f * margin01 / 4), y, width, width));
                bindSlot(1, new RectF(x - (7.0f * margin01 / 8), y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x + (7.0f * margin01 / 8), y - margin02 / 2, width, width));
                bindSlot(3, new RectF(x, y, width, width));
                bindSlot(4, new RectF(x - (7.0f * margin01 / 8), y + margin02 / 2, width, width));
                bindSlot(5, new RectF(x + (7.0f * margin01 / 8), y + margin02 / 2, width, width));
                bindSlot(6, new RectF(x + (7.0f * margin01 / 4), y, width, width));
                
                break;
            // Eight slots: rows of three above and below at 0 and ±7/4 steps, plus two level with
            // the centre at ±7/8.
            case 8:
                bindSlot(0, new RectF(x - (7.0f * margin01 / 4), y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x, y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x + (7.0f * margin01 / 4), y - margin02 / 2, width, width));
                bindSlot(3, new RectF(x - (7.0f * margin01 / 8), y, width, width));
                bindSlot(4, new RectF(x + (7.0f * margin01 / 8), y, width, width));
                bindSlot(5, new RectF(x - (7.0f * margin01 / 4), y + margin02 / 2, width, width));
                bindSlot(6, new RectF(x, y + margin02 / 2, width, width));
                bindSlot(7, new RectF(x + (7.0f * margin01 / 4), y + margin02 / 2, width, width));
                
                break;
            case 9:
                bindSlot(0, new RectF(x - (7.0f * margin01 / 4), y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x - (7.0f * margin01 / 8), y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x + (7.0f * margin01 / 4), y - margin02 / 2, width, width));
                bindSlot(3, new RectF(x - (7.0f * margin01 / 8), y + margin02 / 2, width, width));
                bindSlot(4, new RectF(x, y, width, width));
                bindSlot(5, new RectF(x + (7.0f * margin01 / 8), y - margin02 / 2, width, width));
                bindSlot(6, new RectF(x - (7.0f * margin01 / 4), y + margin02 / 2, width, width));
                bindSlot(7, new RectF(x + (7.0f * margin01 / 8), y + margin02 / 2, width, width));
                bindSlot(8, new RectF(x + (7.0f * margin01 / 4), y + margin02 / 2, width, width));
                
                break;
            }
            
        } else {
            // Portrait uses the screen width in place of the height, with the same padding and
            // cap as landscape.
            float width = (size.x - 26 * density) / 3.0f;
            // 間隔は上限で切り詰める前の幅から求める
            final float space = width + (offset * density);
            if (width > max * density) {
                width = max * density;
            }
            // As in landscape, x and y centre one square slot. For a 1080 x 1920 screen at density
            // 3: width = (1080 - 78) / 3 = 334, space = 349, x = 373, y = 793; screenAspectRatio =
            // 1.7778 gives k = 1.25, so margin01 = 349 and margin02 = 436.25.
            final float x = (size.x - width) / 2.0f;
            final float y = (size.y - width) / 2.0f;
            
            // In portrait the roles swap. Horizontal spacing is the full space, and vertical
            // spacing is scaled by (y/x) / (16/9) * 1.25.
            float k = screenAspectRatio / aspectRatio;
            k = k * 1.25f;
            
            final float margin01 = space;
            final float margin02 = k * space;
            
            log("center=(%s,%s,%s,%s)", x, y, width, width);
            
            switch (slots.count) {
            case 1:
                center = new RectF(x, y, width, width);
                bindSlot(0, center);
                break;
            case 2:
                bindSlot(0, new RectF(x - margin01 / 2, y, width, width));
                bindSlot(1, new RectF(x + margin01 / 2, y, width, width));
                break;
            case 3:
                bindSlot(0, new RectF(x, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x - margin01 / 2, y + margin02 / 2, width, width));
                bindSlot(2, new RectF(x + margin01 / 2, y + margin02 / 2, width, width));
                break;
            case 4:
                bindSlot(0, new RectF(x - margin01 / 2, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x + margin01 / 2, y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x - margin01 / 2, y + margin02 / 2, width, width));
                bindSlot(3, new RectF(x + margin01 / 2, y + margin02 / 2, width, width));
                break;
            // Portrait five uses full margin02 steps vertically, giving three rows: two slots, the
            // centre slot, then two slots.
            case 5:
                bindSlot(0, new RectF(x - margin01, y - margin02, width, width));
                bindSlot(1, new RectF(x + margin01, y - margin02, width, width));
                bindSlot(2, new RectF(x, y, width, width));
                bindSlot(3, new RectF(x - margin01, y + margin02, width, width));
                bindSlot(4, new RectF(x + margin01, y + margin02, width, width));
                break;
            // Six slots in three columns: the middle column is pushed a full vertical step out and
            // the side columns half a step, so together they outline a hexagon.
            case 6:
                bindSlot(0, new RectF(x - margin01, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x, y - margin02, width, width));
                bindSlot(2, new RectF(x + margin01, y - margin02 / 2, width, width));
                bindSlot(3, new RectF(x - margin01, y + margin02 / 2, width, width));
                bindSlot(4, new RectF(x, y + margin02, width, width));
                bindSlot(5, new RectF(x + margin01, y + margin02 / 2, width, width));
                break;
            // Seven slots: the six-slot hexagon plus the centre.
            case 7:
                bindSlot(0, new RectF(x - margin01, y - margin02 / 2, width, width));
                bindSlot(1, new RectF(x, y - margin02, width, width));
                bindSlot(2, new RectF(x + margin01, y - margin02 / 2, width, width));
                bindSlot(3, new RectF(x, y, width, width));
                bindSlot(4, new RectF(x - margin01, y + margin02 / 2, width, width));
                bindSlot(5, new RectF(x, y + margin02, width, width));
                bindSlot(6, new RectF(x + margin01, y + margin02 / 2, width, width));
                break;
            // Eight slots: a 3 x 3 grid without its centre, with the middle column pulled in to
            // half a vertical step.
            case 8:
                bindSlot(0, new RectF(x - margin01, y - margin02, width, width));
                bindSlot(1, new RectF(x, y - margin02 / 2, width, width));
                bindSlot(2, new RectF(x + margin01, y - margin02, width, width));
                bindSlot(3, new RectF(x - margin01, y, width, width));
                bindSlot(4, new RectF(x + margin01, y, width, width));
                bindSlot(5, new RectF(x - margin01, y + margin02, width, width));
                bindSlot(6, new RectF(x, y + margin02 / 2, width, width));
                bindSlot(7, new RectF(x + margin01, y + margin02, width, width));
                break;
            // Nine slots: a full 3 x 3 grid.
            case 9:
                bindSlot(0, new RectF(x - margin01, y - margin02, width, width));
                bindSlot(1, new RectF(x, y - margin02, width, width));
                bindSlot(2, new RectF(x + margin01, y - margin02, width, width));
                bindSlot(3, new RectF(x - margin01, y, width, width));
                bindSlot(4, new RectF(x, y, width, width));
                bindSlot(5, new RectF(x + margin01, y, width, width));
                bindSlot(6, new RectF(x - margin01, y + margin02, width, width));
                bindSlot(7, new RectF(x, y + margin02, width, width));
                bindSlot(8, new RectF(x + margin01, y + margin02, width, width));
                break;
            }
        }
    }
    
    /**
     * サムネイルアニメーションを開始する.
     */
    void startAnimations() {
        // Animates the slots that bindSlot made visible, so it has to follow loadAds; the others
        // are still GONE from onCreate.
        for (int j = 0; j < 9; ++j) {
            if (slots.slots[j].root.getVisibility() == View.VISIBLE) {
                animateSlot(j);
            }
        }
    }
    
    /**
     * Builds one AdInfo per entry of the config's multi array, recording the entry's position and
     * whether its scheme's package is installed, then keeps at most nine in random order.
     */
    void loadAds() {
        final Vector<AdInfo> ads = new Vector<AdInfo>();
        final JSONArray array = AdCacheLoader.getArray(config, "multi");
        
        for (int j = 0; j < array.length(); ++j) {
            final JSONObject obj = array.optJSONObject(j);
            final boolean installed = AdCacheLoader.isPackageInstalled(obj.optString("scheme"));
            final AdInfo adInfo = new AdInfo(j, obj, installed);
            
            ads.add(adInfo);
        }
        // When more than nine remain after shuffling, installed ads are dropped first, in shuffled
        // order, until nine are left; only if that isn't enough are ads cut from the end. For
        // example, 12 ads with 2 installed lose both installed ones, and then the last of the
        // remaining 10.
        Collections.shuffle(ads);
        if (ads.size() > 9) {
            for (final Iterator<AdInfo> it = ads.iterator(); it.hasNext();) {
                // Checked before next(), so removal stops as soon as the list is down to nine.
                if (ads.size() <= 9) {
                    break;
                }
                final AdInfo adInfo = it.next();
                
                if (adInfo.installed == true) {
                    it.remove();
                }
            }
            while (ads.size() > 9) {
                ads.remove(ads.size() - 1);
            }
        }
        
        // The shuffled order decides which slot each ad lands in. The overriding layoutHeader then
        // positions and fills the first count slots.
        slots.count = ads.size();
        for (int j = 0; j < slots.count; ++j) {
            slots.slots[j].ad = ads.get(j);
        }
        layoutHeader();
    }
    
    /**
     * Re-checks the installed state of every shown ad and touches only the slots where it no
     * longer matches the overlay, which was set from the state at bind time. Those slots get the
     * badge, dimming and overlay recomputed by the same rules as bindSlot, and replay the entrance
     * animation. Unchanged slots are left alone.
     */
    void refreshAds() {
        for (int j = 0; j < 9; ++j) {
            final SlotGrid.Slot slot = slots.slots[j];
            
            if (slot.root.getVisibility() == View.VISIBLE) {
                final AdInfo adInfo = slot.ad;
                
                // Writes the fresh state back into the AdInfo; the overlay set below then records
                // it for the next comparison.
                adInfo.installed = AdCacheLoader.isPackageInstalled(adInfo.config.optString("scheme"));
                if (adInfo.installed != (slot.overlay.getVisibility() == View.VISIBLE)) {
                    final boolean badgeVisible;
                    if (adInfo.installed == false) {
                        final String s = adInfo.config.optString("new");
                        if (s != null) {
                            final double duration = 24.0 * 60.0 * 60.0;
                            final Date newDate = AdCacheLoader.parseDate(s, "yyyy-MM-dd");
                            final Date nowDate = new Date();
                            badgeVisible = (newDate.getTime() / 1000.0 + duration >= nowDate.getTime() / 1000.0);
                        } else {
                            badgeVisible = false;
                        }
                    } else {
                        badgeVisible = false;
                    }
                    slot.badge.setVisibility(badgeVisible ? View.VISIBLE : View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        slot.content.setAlpha(adInfo.installed ? 0.5f : 1.0f);
                    } else {
                        slot.content.setAnimation(createFadeAnimation(0, (adInfo.installed ? 0.5f : 1.0f), (adInfo.installed ? 0.5f : 1.0f),
                                null));
                    }
                    slot.overlay.setVisibility(adInfo.installed ? View.VISIBLE : View.INVISIBLE);
                    animateSlot(j);
                }
            }
        }
    }
    
    /**
     * Reads the ad's position from the button tag set in bindSlot and re-reads that entry from the
     * current config, ignoring tags outside the array. An app that isn't installed is opened
     * through its store entry with ACTION_VIEW, and an installed app through getLaunchIntent;
     * nothing starts when that returns null.
     */
    public void onClick(View v) {
        final int tag = (Integer) v.getTag();
        final JSONArray array = AdCacheLoader.getArray(config, "multi");
        
        if (tag >= 0 && tag < array.length()) {
            final JSONObject obj = array.optJSONObject(tag);
            String url = obj.optString("scheme");
            Intent intent;
            
            if (AdCacheLoader.isPackageInstalled(url) == false) {
                url = obj.optString("store");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                intent = getLaunchIntent(url);
            }
            log("url=%s intent=%s", url, intent);
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // The superclass may already be finishing the activity, and the steps below need the
        // layout, so they are skipped in that case.
        if (isFinishing()) {
            log("[WARNING] isFinishing");
            return;
        }
        
        setContentView(R.layout.unbads_activity_multi);
        
        updateButtons();
        
        // UI
        slots.slots[0].bindViews(findViewById(R.id.view01));
        slots.slots[1].bindViews(findViewById(R.id.view02));
        slots.slots[2].bindViews(findViewById(R.id.view03));
        slots.slots[3].bindViews(findViewById(R.id.view04));
        slots.slots[4].bindViews(findViewById(R.id.view05));
        slots.slots[5].bindViews(findViewById(R.id.view06));
        slots.slots[6].bindViews(findViewById(R.id.view07));
        slots.slots[7].bindViews(findViewById(R.id.view08));
        slots.slots[8].bindViews(findViewById(R.id.view09));
        // All nine roots start GONE; bindSlot shows only the ones a layout uses.
        for (int j = 0; j < slots.slots.length; ++j) {
            slots.slots[j].root.setVisibility(View.GONE);
        }
        
        // config must be set before the first focus change, since loadAds and onClick read the
        // multi array from it.
        config = UnbAds.getInstance().json;
        
        // Calls only the superclass layout; slot placement waits until loadAds has picked the ads.
        super.layoutHeader();
    }
    
    /* (非 Javadoc)
     * @see android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        log("hasFocus=%s", hasFocus);
        // isReady comes from the superclass. The first focus gain loads, places and animates the
        // ads. Each later focus gain only refreshes installed states, so an app installed or
        // removed in the meantime updates its slot.
        if (hasFocus) {
            if (isReady == false) {
                isReady = true;
                loadAds();
                startAnimations();
            } else {
                refreshAds();
            }
        }
    }
}
