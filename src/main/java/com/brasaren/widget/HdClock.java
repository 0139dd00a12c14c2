/*
 * Draws a time readout (hours, minutes, optional seconds, optional AM/PM text and a small seconds
 * pair) from scaled digit bitmaps. onSizeChanged triggers resetLayout, which measures the AM text
 * and the raw digit and colon images; doLayout then fits the row into the view, and getFontInfo()
 * turns the chosen scale into a sample size for the shared static FontCache to decode. Setters
 * normalize values, skip repeats via the prev* fields, relayout when the hour's digit count
 * changes, and invalidate so onDraw places the images left to right. Each attached view holds one
 * FontCache reference, and the last release recycles the shared bitmaps.
 */
package com.brasaren.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brasaren.alarm.preferences.DefaultSettingsPreferences;
import com.brasaren.alarmdock.R;
import com.brasaren.dock.SonrLog;

public class HdClock extends View
{
    private static final String TAG = HdClock.class.getSimpleName();

    public static final int HOUR_FIELD = 0;
    public static final int MINUTE_FIELD = 1;
    public static final int SECOND_FIELD = 2;

    /**
     * Display modes for setDisplayMode. CLOCK and CLOCK_PICKER follow the 24-hour preference and
     * wrap hours at 12 or 24, while other values wrap hours at 100. Only CLOCK in 24-hour format
     * always draws two hour digits; every other case shows a leading hour digit only from 10 up.
     */
    public static final int CLOCK = 10;
    public static final int CLOCK_PICKER = 11;
    public static final int TIME = 20;
    public static final int TIME_PICKER = 21;

    /**
     * Row indexes into FONT_TABLE; getNextFont and getPreviousFont skip FONT_FLIP when cycling.
     */
    public static final int FONT_RED = 0;
    public static final int FONT_GREEN = 1;
    public static final int FONT_BLUE = 2;
    public static final int FONT_FLIP = 3;
    public static final int FONT_LCD = 4;
    public static final int FONT_NTUBE = 5;
    public static final int FONT_PLAIN = 6;
    public static final int FONT_DEFAULT = 7;
    
    /**
     * Number of FONT_TABLE rows, also reused as a column index: FONT_end is the digit-8 image and
     * FONT_end + 2 the colon image, so every row must keep the order 0 to 9 and then the colon.
     */
    private static final int FONT_end = 8;

    /**
     * One row per font with eleven drawables each: digits 0 to 9 at the index equal to the digit,
     * then the colon at index 10. FontCache copies a row into fontBitmapCache in this same order.
     */
    private static final int[][] FONT_TABLE = {
        { R.drawable.red_0, R.drawable.red_1, R.drawable.red_2, R.drawable.red_3, R.drawable.red_4, R.drawable.red_5, R.drawable.red_6,
                R.drawable.red_7, R.drawable.red_8, R.drawable.red_9, R.drawable.red_colon, },
        { R.drawable.green_0, R.drawable.green_1, R.drawable.green_2, R.drawable.green_3, R.drawable.green_4, R.drawable.green_5, R.drawable.green_6,
                R.drawable.green_7, R.drawable.green_8, R.drawable.green_9, R.drawable.green_colon, },
        { R.drawable.blue_0, R.drawable.blue_1, R.drawable.blue_2, R.drawable.blue_3, R.drawable.blue_4, R.drawable.blue_5, R.drawable.blue_6,
                R.drawable.blue_7, R.drawable.blue_8, R.drawable.blue_9, R.drawable.blue_colon, },
        { R.drawable.blue_0, R.drawable.blue_1, R.drawable.blue_2, R.drawable.blue_3, R.drawable.blue_4, R.drawable.blue_5, R.drawable.blue_6,
                R.drawable.blue_7, R.drawable.blue_8, R.drawable.blue_9, R.drawable.blue_colon, },
        { R.drawable.lcd_0, R.drawable.lcd_1, R.drawable.lcd_2, R.drawable.lcd_3, R.drawable.lcd_4, R.drawable.lcd_5, R.drawable.lcd_6, R.drawable.lcd_7,
                R.drawable.lcd_8, R.drawable.lcd_9, R.drawable.lcd_colon, },
        { R.drawable.ntube_0, R.drawable.ntube_1, R.drawable.ntube_2, R.drawable.ntube_3, R.drawable.ntube_4, R.drawable.ntube_5, R.drawable.ntube_6,
                R.drawable.ntube_7, R.drawable.ntube_8, R.drawable.ntube_9, R.drawable.ntube_colon, },
        { R.drawable.plain_0, R.drawable.plain_1, R.drawable.plain_2, R.drawable.plain_3, R.drawable.plain_4, R.drawable.plain_5, R.drawable.plain_6,
                R.drawable.plain_7, R.drawable.plain_8, R.drawable.plain_9, R.drawable.plain_colon, },
        { R.drawable.default_0, R.drawable.default_1, R.drawable.default_2, R.drawable.default_3, R.drawable.default_4, R.drawable.default_5, R.drawable.default_6,
                R.drawable.default_7, R.drawable.default_8, R.drawable.default_9, R.drawable.default_colon, }, };

    /**
     * Set from the hasSecond XML attribute in init or by setHasSecond; it adds a colon and two
     * digit cells to the row width in doLayout.
     */
    private boolean hasSecond;
    private boolean hasAm;
    /**
     * Values as onDraw draws them; setHour has already wrapped hour to 1-12, 0-23 or 0-99
     * depending on display and format24.
     */
    private int hour;
    private int minute;
    private int second;
    private int display;
    private boolean am;
    private int fontId;

    /**
     * Copied from DefaultSettingsPreferences by setDisplayMode and setHasAm, and stays false until
     * one of them runs.
     */
    private boolean format24;

    /**
     * Reads only the pixel size of the current font's colon image or digit-8 image, without
     * keeping a bitmap. inSampleSize is forced to 1 so outWidth and outHeight are unscaled, and
     * inJustDecodeBounds is cleared afterwards because the same options object later decodes the
     * real bitmaps.
     */
    private void getFontInfo(boolean colon)
    {
        int resId;
        if (colon)
        {
            resId = FONT_TABLE[fontId][FONT_end + 2];
        }
        else
        {
            resId = FONT_TABLE[fontId][FONT_end];
        }
        BitmapFactory.Options opts = colon ? mColonBitmapOptions : mFontBitmapOptions;
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;
        BitmapFactory.decodeResource(mResources, resId, opts);
        opts.inJustDecodeBounds = false;
    }

    /**
     * Fills the four raw size fields from the bounds-only decodes; every digit cell in doLayout
     * and onDraw uses this one digit-8 width.
     */
    private void getFontWidthInfo()
    {
        getFontInfo(true);
        getFontInfo(false);

        mColonRawW = mColonBitmapOptions.outWidth;
        mColonRawH = mColonBitmapOptions.outHeight;
        mFontRawW = mFontBitmapOptions.outWidth;
        mFontRawH = mFontBitmapOptions.outHeight;

        SonrLog.d(TAG, "font raw info: " + mFontRawW + "@" + fontId);
    }

    /**
     * Derives on-screen digit and colon sizes from mFontScale, picks a decode sample size, and has
     * FontCache decode the font unless its cached copy can be kept.
     */
    private void getFontInfo()
    {
        mColonW = mColonRawW * mFontScale;
        mColonH = mColonRawH * mFontScale;
        mFontW = mFontRawW * mFontScale;
        mFontH = mFontRawH * mFontScale;

        // Sample size is 1 / scale truncated, rounded down to an even number, with 0 raised to 1.
        // Scale 0.3 gives 3.33, then 3, then 2; scale 0.6 gives 1, then 0, then 1; any scale above
        // 1 also gives 1. Drawing still stretches each bitmap to mFontW by mFontH.
        int sampleSize = (int) (1.0f / mFontScale);
        sampleSize = (sampleSize / 2) * 2;
        if (sampleSize == 0) sampleSize = 1;

        mColonBitmapOptions.inSampleSize = sampleSize;
        mFontBitmapOptions.inSampleSize = sampleSize;

        FontCache.loadFonts(fontId, mResources, mFontBitmapOptions);
    }

    /**
     * Measures "AM" at the current text size into mTextRect; its width reserves the AM/PM column
     * and its height sizes the stacked labels and the small seconds digits.
     */
    private void getAmPmInfo()
    {
        mAmPmTextPaint.getTextBounds("AM", 0, 2, mTextRect);
    }

    /**
     * Full relayout, run only once onSizeChanged has given the view a size. The text size restarts
     * at 36dp so the shrink loop in doLayout works from the top again after a smaller earlier fit,
     * and then everything is remeasured.
     */
    private void resetLayout()
    {
        if (mSizeChanged)
        {
            mAmPmTextPaint.setTextSize(dp2px(36));

            getAmPmInfo();
            getFontWidthInfo();
            doLayout();
        }
    }

    /**
     * Chooses mFontScale so the digit row fits in the view less 20dp each way, then derives the
     * row position, the AM/PM baseline and the small seconds size. It does nothing before the
     * first onSizeChanged, so mFontScale stays 0 until then.
     */
    private void doLayout()
    {
        if (mSizeChanged)
        {
            mShowSecondSub = DefaultSettingsPreferences.getClockShowSecond();

            float ratioH;
            float maxH = mHeight - dp2px(20);
            float maxW = mWidth - dp2px(20);

            SonrLog.d(TAG, "font raw width: " + mFontRawW + " colon raw width: " + mColonRawW);

            // Raw width in unscaled pixels of HH:MM:SS, which is six digits and two colons. With
            // digit width 100 and colon width 40 that is 680, dropping to 440 without seconds (two
            // digits and a colon less) and to 340 with a single hour digit.
            int rawTotalW = mFontRawW * 6 + mColonRawW * 2;

            if (!hasSecond)
            {
                SonrLog.d(TAG, "no second field");
                rawTotalW -= mFontRawW * 2 + mColonRawW;
            }

            // && binds before ||, so this reserves the AM/PM column width when AM/PM is shown or
            // when CLOCK mode shows the small seconds, which are drawn in that column.
            if (hasAm || display == CLOCK && mShowSecondSub)
            {
                SonrLog.d(TAG, "has AM/PM field: " + mTextRect.width());
                maxW -= mTextRect.width();
            }

            // Matches the cases where onDraw draws one hour digit: a 12-hour CLOCK at hours 1-9,
            // since 12 is excluded and 10 or 11 give hour % 12 of 10 or 11, or any other mode
            // below 10.
            if ((display == CLOCK && !format24 && (hour != 12) && (hour % 12 < 10)) || display != CLOCK && hour < 10)
            {
                rawTotalW -= mFontRawW;
                SonrLog.d(TAG, "single digit hour: " + hour);
            }

            // The smaller of the width and height ratios keeps the aspect and fits both ways. For
            // example, maxW 1040 over 520 gives 2.0 while maxH 300 over 200 gives 1.5, so 1.5
            // wins.
            float ratioW = maxW / rawTotalW;
            ratioH = maxH / (float) mFontRawH;
            mFontScale = Math.min(ratioW, ratioH);
            SonrLog.d(TAG, "ratioW: " + mFontScale + " " + rawTotalW + " fontMax wxh: " + maxW + "x" + maxH);

            getFontInfo();

            // Shrinks the AM/PM text 2 px at a time until its height is at most half the digit
            // height less 4dp, so AM and PM stacked fit beside the digits. The loop also stops
            // once the size falls below 16.
            while (true)
            {
                if (mTextRect.height() > (mFontH / 2.0f - dp2px(4)) && mAmPmTextPaint.getTextSize() >= 16)
                    mAmPmTextPaint.setTextSize(mAmPmTextPaint.getTextSize() - 2);
                else break;
                getAmPmInfo();
            }

            // Centers the row vertically, and horizontally together with the AM/PM column when one
            // is shown.
            mFontTop = (mHeight - mFontH) / 2.0f;
            if (hasAm || (display == CLOCK && mShowSecondSub))
            {
                mFontLeft = (mWidth - mFontScale * rawTotalW - mTextRect.width()) / 2.0f;
            }
            else
            {
                mFontLeft = (mWidth - mFontScale * rawTotalW) / 2.0f;
            }

            // Baseline offset of the AM label below the top of the digits: one text height plus 16
            // raw pixels scaled with the font.
            mTextTop = mTextRect.height() + mFontScale * 16;

            // Each small seconds digit gets half the AM/PM column width and the height left below
            // the AM label, and the smaller ratio keeps its aspect. Text width 80 gives 40 / 100 =
            // 0.4 for a raw width of 100; mFontH 300 minus mTextTop 100 over raw height 200 gives
            // 1.0, so 0.4 is used.
            ratioW = (float) (mTextRect.width() / 2) / (float) mFontRawW;
            ratioH = (mFontH - mTextTop) / (float) mFontRawH;

            ratioW = Math.min(ratioW, ratioH);
            mSubW = mFontRawW * ratioW;
            mSubH = mFontRawH * ratioW;

            SonrLog.d(TAG, "sub font scale: " + ratioW + " " + mSubW + "x" + mSubH);
        }
    }

    /**
     * When true, onDraw stacks AM over PM and dims the inactive one; when false it draws only the
     * active label.
     */
    private boolean mShowBothAmPm;
    /**
     * Reread from the show-second preference on each layout; in CLOCK mode it draws the seconds
     * small inside the AM/PM column.
     */
    private boolean mShowSecondSub;

    /**
     * Destination rectangles for digits and colons, reused so that onDraw creates no rectangles.
     */
    private RectF mRectF;
    private RectF mRectC;
    private Paint mAmPmTextPaint;

    /**
     * Top-left corner of the digit row in view pixels, set by doLayout.
     */
    private float mFontTop;
    private float mFontLeft;
    /**
     * Scaled sizes of one digit cell and of the colon; drawBitmap stretches each cached bitmap
     * into these.
     */
    private float mFontW;
    private float mFontH;
    private float mColonW;
    private float mColonH;

    /**
     * Unscaled pixel sizes of the digit-8 and colon images.
     */
    private int mFontRawW;
    private int mFontRawH;
    private int mColonRawW;
    private int mColonRawH;

    private float mTextTop;

    /**
     * Shared by the bounds probe and by FontCache decoding, so inJustDecodeBounds must be false
     * again before FontCache uses them.
     */
    private BitmapFactory.Options mFontBitmapOptions;
    private BitmapFactory.Options mColonBitmapOptions;

    /**
     * Set in createDrawObjects and cleared on detach; onAttachedToWindow reads null here as a sign
     * that the draw objects must be rebuilt.
     */
    private Resources mResources;

    /**
     * Set by the first onSizeChanged and never cleared; resetLayout and doLayout do nothing until
     * then.
     */
    private boolean mSizeChanged;

    private int mWidth;
    private int mHeight;

    private final float mScale = getResources().getDisplayMetrics().density;
    private Rect mTextRect;

    private float mSubW;
    private float mSubH;
    /**
     * Pixels per raw image pixel, 0 until doLayout runs.
     */
    private float mFontScale;

    /**
     * Last values the setters applied, with -1 meaning none yet; a setter whose normalized value
     * matches returns without invalidating.
     */
    private int prevAm;
    private int prevSecond;
    private int prevMinute;
    private int prevHour;

    public HdClock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public HdClock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * On the first attach after construction, init has already set mResources, so no second
     * FontCache reference is taken.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // A view that was detached gets its draw objects and font reference back.
        if (mResources == null)
        {
            createDrawObjects();
            resetLayout();
        }
    }

    /**
     * Releases the draw objects and this view's font reference. The rectangles and paint are null
     * afterwards, so onDraw must not run before the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        SonrLog.d(TAG, "enter");

        mFontBitmapOptions = null;
        mColonBitmapOptions = null;
        mTextRect = null;
        mRectF = null;
        mRectC = null;
        mAmPmTextPaint = null;

        // Pairs with referenceFonts in createDrawObjects. When the last view detaches, the shared
        // bitmaps are recycled.
        FontCache.dereferenceFonts();

        mResources = null;

        super.onDetachedFromWindow();
    }

    /**
     * Walks mRectF left to right through the digit cells: hour, colon, minutes, then an optional
     * colon and seconds, then the AM/PM column. Each digit indexes fontBitmapCache by its value,
     * so the fields must already be normalized by their setters. For 7:05 on a 12-hour CLOCK this
     * draws one cell for 7, the colon, then 0 and 5.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        mRectF.top = mFontTop;
        mRectF.left = mFontLeft;

        // Two hour digits for a 24-hour CLOCK (9 shows as 0 and 9) or for any hour from 10;
        // otherwise one digit, matching the width doLayout subtracted.
        if ((format24 && display == CLOCK) || hour > 9)
        {
            mRectF.right = mFontLeft + mFontW;
            mRectF.bottom = mFontTop + mFontH;
            canvas.drawBitmap(FontCache.fontBitmapCache[hour / 10], null, mRectF, null);

            mRectF.left += mFontW;
            mRectF.right += mFontW;
            canvas.drawBitmap(FontCache.fontBitmapCache[hour % 10], null, mRectF, null);
        }
        else
        {
            mRectF.right = mFontLeft + mFontW;
            mRectF.bottom = mFontTop + mFontH;
            canvas.drawBitmap(FontCache.fontBitmapCache[hour], null, mRectF, null);
        }

        // colon
        mRectC.top = mFontTop + (mFontH - mColonH) / 2;
        // The colon starts right after the last hour cell from either branch, because mRectF.left
        // was left on that cell.
        mRectC.left = mRectF.left + mFontW;
        mRectC.right = mRectC.left + mColonW;
        mRectC.bottom = mRectC.top + mColonH;
        canvas.drawBitmap(FontCache.fontBitmapCache[FONT_end + 2], null, mRectC, null);

        // The next digit cell starts after the colon, and its right edge is the colon's right edge
        // plus one digit width.
        mRectF.left = mRectC.left + mColonW;
        mRectF.right = mRectC.right + mFontW;
        canvas.drawBitmap(FontCache.fontBitmapCache[minute / 10], null, mRectF, null);
        mRectF.left += mFontW;
        mRectF.right += mFontW;
        canvas.drawBitmap(FontCache.fontBitmapCache[minute % 10], null, mRectF, null);

        // seconds field
        if (hasSecond)
        {
            mRectC.left = mRectF.left + mFontW;
            mRectC.right = mRectC.left + mColonW;
            canvas.drawBitmap(FontCache.fontBitmapCache[FONT_end + 2], null, mRectC, null);

            mRectF.left = mRectC.left + mColonW;
            mRectF.right = mRectC.right + mFontW;
            canvas.drawBitmap(FontCache.fontBitmapCache[second / 10], null, mRectF, null);
            mRectF.left += mFontW;
            mRectF.right += mFontW;
            canvas.drawBitmap(FontCache.fontBitmapCache[second % 10], null, mRectF, null);
        }

        // Moves past the last digit so the text and small seconds start at the right edge of the
        // row.
        mRectF.left += mFontW;

        // AM/PM
        if (hasAm)
        {
            // A single label is drawn at alpha 144; otherwise both labels are drawn, the active
            // one at 192 and the inactive one at 64, with PM one text height lower.
            if (!mShowBothAmPm)
            {
                mAmPmTextPaint.setAlpha(144);
                canvas.drawText(am ? "AM" : "PM", mRectF.left, mRectF.top + mTextTop, mAmPmTextPaint);
            }
            else
            {
                mAmPmTextPaint.setAlpha(am ? 192 : 64);
                canvas.drawText("AM", mRectF.left, mRectF.top + mTextTop, mAmPmTextPaint);

                mAmPmTextPaint.setAlpha(am ? 64 : 192);
                canvas.drawText("PM", mRectF.left, mRectF.top + mTextRect.height() + mTextTop, mAmPmTextPaint);
            }
        }

        // second, CLOCK mode only
        if (display == CLOCK && mShowSecondSub)
        {
            // Small seconds sit bottom-aligned 3dp above the bottom of the row, each centered in
            // half the AM/PM column. With text width 80 and mSubW 30, adjust is (40 - 30) / 2 = 5.
            mRectF.top = mRectF.bottom - mSubH - dp2px(3);
            mRectF.bottom = mRectF.bottom - dp2px(3);

            float adjust = (mTextRect.width() / 2 - mSubW) / 2.0f;
            mRectF.left = mRectF.left + adjust;
            mRectF.right = mRectF.right + mSubW + adjust;
            canvas.drawBitmap(FontCache.fontBitmapCache[second / 10], null, mRectF, null);

            mRectF.left += (mTextRect.width() / 2);
            mRectF.right += (mTextRect.width() / 2);
            canvas.drawBitmap(FontCache.fontBitmapCache[second % 10], null, mRectF, null);
        }
    }

    /**
     * Any size change forces a full relayout, which may make FontCache decode again at a new
     * sample size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        SonrLog.d(TAG, "enter");
        mWidth = w;
        mHeight = h;
        mSizeChanged = true;

        resetLayout();
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 3dp becomes 4.5 + 0.5 = 5.0, which is 5 px.
     */
    private final int dp2px(int dp)
    {
        return (int) (dp * mScale + 0.5f);
    }

    /**
     * Static, so every HdClock in the process shares one set of decoded bitmaps; a view that loads
     * a different fontId replaces the bitmaps the other views draw.
     */
    private static class FontCache
    {
        /**
         * Number of views between createDrawObjects and onDetachedFromWindow.
         */
        private static int mRefCount = 0;

        /**
         * Index i holds digit i for 0 to 9, and the colon sits at index 10.
         */
        private static Bitmap[] fontBitmapCache = new Bitmap[FONT_end + 3];
        /**
         * -1 means nothing is decoded; closeFonts recycles only when a font id is recorded.
         */
        private static int mCachedFontId = -1;
        private static int mCachedInSampleSize = -1;

        /**
         * Recycles every cached bitmap and marks the cache empty. The array keeps the recycled
         * entries, so loadFonts must run before the next draw.
         */
        private static void closeFonts()
        {
            if (mCachedFontId != -1)
            {
                SonrLog.d(TAG, "recycle font bitmaps");
                for (int i = 0; i < FONT_end + 3; i++)
                {
                    fontBitmapCache[i].recycle();
                }
                System.gc();
            }

            mCachedFontId = -1;
            mCachedInSampleSize = -1;
        }

        /**
         * Decodes all eleven images of one row at the caller's sample size and records what was
         * loaded.
         */
        private static void openFonts(int fontId, Resources res, BitmapFactory.Options opts)
        {
            for (int i = 0; i < FONT_end + 3; i++)
            {
                fontBitmapCache[i] = BitmapFactory.decodeResource(res, FONT_TABLE[fontId][i], opts);
            }

            mCachedFontId = fontId;
            mCachedInSampleSize = opts.inSampleSize;
            SonrLog.d(TAG, "fonts opened: " + mCachedFontId + " " + mCachedInSampleSize);
        }

        /**
         * A sample size change alone reloads when this is the only reference or when the cached
         * bitmaps are coarser than requested. With several views a finer copy is kept: cached 2
         * with requested 4 keeps it, while cached 4 with requested 2 reloads.
         */
        protected static void loadFonts(int fontId, Resources res, BitmapFactory.Options opts)
        {
            // reload unless the same font is cached at a usable sample size
            if (mCachedFontId != fontId
                    || (mCachedInSampleSize != opts.inSampleSize && (mRefCount <= 1 || mCachedInSampleSize >= opts.inSampleSize)))
            {
                SonrLog.d(TAG, "close font: " + mCachedFontId + "/" + fontId + " " + mCachedInSampleSize + "/" + opts.inSampleSize);

                closeFonts();
                openFonts(fontId, res, opts);
            }
        }

        protected static void referenceFonts()
        {
            ++mRefCount;
            SonrLog.d(TAG, "current font cache ref count: " + mRefCount);
        }

        /**
         * The count never drops below 0. Reaching 0 recycles the bitmaps, and a call when the
         * count is already 0 recycles them too.
         */
        protected static void dereferenceFonts()
        {
            SonrLog.d(TAG, "current font cache ref count: " + mRefCount);

            if (mRefCount > 0)
            {
                --mRefCount;
            }

            if (mRefCount == 0)
            {
                closeFonts();
            }
        }
    }

    /**
     * prev* at -1 make the first setter calls apply even for a value of 0. The hasSecond and
     * hasAmPm XML attributes both default to false.
     */
    private void init(Context context, AttributeSet attrs)
    {
        mSizeChanged = false;
        createDrawObjects();

        prevAm = -1;
        prevSecond = -1;
        prevMinute = -1;
        prevHour = -1;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HdClock);
        final int count = a.getIndexCount();
        for (int i = 0; i < count; ++i)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
            case R.styleable.HdClock_hasSecond:
                hasSecond = a.getBoolean(attr, false);
                break;
            case R.styleable.HdClock_hasAmPm:
                hasAm = a.getBoolean(attr, false);
                break;
            default:
                break;
            }
        }
        a.recycle();
    }

    /**
     * The draw objects and font reference that onDetachedFromWindow releases.
     */
    private void createDrawObjects()
    {
        mFontBitmapOptions = new BitmapFactory.Options();
        mColonBitmapOptions = new BitmapFactory.Options();

        // Each constructed or re-attached view holds one reference until it detaches.
        FontCache.referenceFonts();

        mRectF = new RectF();
        mRectC = new RectF();
        mTextRect = new Rect();

        mResources = getResources();
        mAmPmTextPaint = new Paint(0);
        mAmPmTextPaint.setAntiAlias(true);
        mAmPmTextPaint.setTextSize(dp2px(36));
        mAmPmTextPaint.setColor(0x90FFFFFF);
    }

    /**
     * Falls back to the red 0 image when font is not below FONT_end or numChar is above 10.
     * numChar follows the FONT_TABLE column order, with the colon at 10.
     */
    public static int getFontResourceId(int font, int numChar)
    {
        return font < FONT_end && numChar <= FONT_end + 2 ? FONT_TABLE[font][numChar] : R.drawable.red_0;
    }

    /**
     * Cycles forward, skipping FONT_FLIP and wrapping to 0: 2 gives 4, and 7 gives 0.
     */
    public static int getNextFont(int fontId)
    {
        ++fontId;
        if (fontId == FONT_FLIP) ++fontId;
        return fontId >= FONT_end || fontId < 0 ? 0 : fontId;
    }

    /**
     * Cycles backward, skipping FONT_FLIP and wrapping to the last font: 4 gives 2, and 0 gives 7.
     */
    public static int getPreviousFont(int fontId)
    {
        --fontId;
        if (fontId == FONT_FLIP) --fontId;
        return fontId < 0 ? FONT_end - 1 : fontId;
    }

    public void setFont(int fontId)
    {
        SonrLog.d(TAG,"enter");
        // Clearing these makes the next time setters apply even unchanged values, and the next
        // setHour relays out through its prevHour == -1 branch.
        prevAm = -1;
        prevSecond = -1;
        prevMinute = -1;
        prevHour = -1;

        this.fontId = fontId;

        resetLayout();
        invalidate();
    }

    public int getFont()
    {
        return this.fontId;
    }

    /**
     * CLOCK follows the preference exactly, with AM/PM on for 12-hour and off for 24-hour.
     * CLOCK_PICKER only forces AM/PM off in 24-hour and otherwise keeps hasAm. Other modes keep
     * format24 and hasAm as they were.
     */
    public void setDisplayMode(int mode)
    {
        display = mode;

        if (display == CLOCK || display == CLOCK_PICKER)
        {
            format24 = DefaultSettingsPreferences.getClock24Format();

            if (display == CLOCK) hasAm = !format24;
            else if (format24) hasAm = false;
        }

        resetLayout();
        invalidate();
    }

    public void setHasSecond(boolean hasSecond)
    {
        this.hasSecond = hasSecond;

        resetLayout();
        invalidate();
    }

    /**
     * The 24-hour preference overrides the argument, so AM/PM stays hidden in 24-hour format.
     */
    public void setHasAm(boolean hasAm)
    {
        format24 = DefaultSettingsPreferences.getClock24Format();
        this.hasAm = format24 ? false : hasAm;

        resetLayout();
        invalidate();
    }

    /**
     * Wraps the hour into the range the mode draws. 24-hour clock modes give 0-23, so -1 becomes
     * 23. 12-hour gives 1-12, so 0 and 12 become 12 and 13 becomes 1. Other modes give 0-99.
     */
    public void setHour(int hour)
    {
        int mods;
        if (display == CLOCK || display == CLOCK_PICKER)
        {
            if (format24)
            {
                mods = hour % 24;
                if (mods < 0) mods += 24;
            }
            else
            {
                mods = hour % 12;
                if (mods < 0) mods += 12;
                if (mods == 0) mods = 12;
            }
        }
        else
        {
            mods = hour % 100;
            if (mods < 0) mods += 100;
        }

        if (prevHour != mods)
        {
            this.hour = mods;

            // First hour after construction or after setFont.
            if (prevHour == -1)
            {
                doLayout();
            }

            // Crossing 10 changes the number of hour digits except on a 24-hour CLOCK, so the row
            // width must be recomputed; for example, 9 to 10 on a 12-hour clock.
            if ((!format24 || display != CLOCK) &&
                    ( (prevHour < 10 && mods >= 10) || (prevHour >= 10 && mods < 10) ))
            {
                doLayout();
            }

            SonrLog.d(TAG, "hour changed: " + format24);
            prevHour = mods;
            invalidate();
        }
    }

    public int getHour()
    {
        return hour;
    }

    /**
     * Wraps into 0-59, so 61 becomes 1 and -1 becomes 59, and invalidates only on a change.
     */
    public void setMinute(int minute)
    {
        int mods;
        mods = minute % 60;
        if (mods < 0) mods += 60;

        if (prevMinute != mods)
        {
            prevMinute = mods;

            this.minute = mods;
            invalidate();
        }
    }

    public int getMinute()
    {
        return minute;
    }

    public void setSecond(int second)
    {
        int mods = second % 60;
        if (mods < 0) mods += 60;

        if (mods != prevSecond)
        {
            prevSecond = mods;

            this.second = mods;
            // Redraws only when seconds appear, as a full field or as the small pair; otherwise
            // the value is only stored for later draws.
            if (hasSecond || mShowSecondSub)
            {
                invalidate();
            }
        }
    }

    public int getSecond()
    {
        return second;
    }

    public void setAm(boolean am)
    {
        // Stored as 0 or 1 so that prevAm's -1 can mark no value yet; it redraws only when the
        // AM/PM label is shown.
        int mods = am ? 1 : 0;

        if (prevAm != mods)
        {
            prevAm = mods;

            this.am = am;
            if (hasAm)
            {
                invalidate();
            }
        }
    }

    public boolean getAm()
    {
        return am;
    }
}
