/*
 * Pairs each parsed ticker ad with its bitmap by list index and works out a pixel size for every
 * pair, kept apart for portrait and landscape. build makes a TickerInfo per usable pair, sized at
 * once for the current orientation from the screen width and the ad's sizePercent, and wraps them
 * in a Ticker. When the other orientation first appears, Ticker.setScreenSize hands that screen
 * size to each entry, which sizes it for that orientation. Fixed and ready flags make each
 * orientation's size be worked out at most once per entry.
 */
package com.evtato.dawin.util;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.evtato.dawin.http.parser.AdditionalInfoParser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public final class TickerAdBuilder
{
    /**
     * Read in step with mBitmapList: bitmap i belongs to ad i, so the bitmap list must be at least
     * as long as this one or get(i) in build throws IndexOutOfBoundsException.
     */
    private ArrayList<AdditionalInfoParser.TickerAd>     mTickerList;
    private ArrayList<Bitmap>       mBitmapList;

    public TickerAdBuilder(ArrayList<AdditionalInfoParser.TickerAd> tickerList, ArrayList<Bitmap> bitmapList)
    {
        this.mTickerList    = tickerList;
        this.mBitmapList    = bitmapList;
    }

    /**
     * Returns null when either list is null, or when no entry is added, as with all pairs holding
     * a null or an orientation that is neither portrait nor landscape.
     */
    public final Ticker build(int orientation, CommonUtils.ScreenSize screenSize)
    {
        if ( this.mTickerList == null || this.mBitmapList == null ) return null;
        
        Ticker              ticker           = null;
        ArrayList<TickerInfo>  tickerInfoList   = new ArrayList<TickerInfo>();
        TickerInfo             tickerInfo       = null;
        for ( int i=0; i<this.mTickerList.size(); i++ )
        {
            // Skipping an index instead of compacting the lists keeps the remaining ads paired
            // with the right bitmaps.
            if ( this.mBitmapList.get(i) == null || this.mTickerList.get(i) == null ) continue;
            
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE || 
                        orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                tickerInfo   = new TickerInfo(orientation, 
                        screenSize.mWidth, screenSize.mHeight, this.mBitmapList.get(i), this.mTickerList.get(i));
                tickerInfoList.add(tickerInfo);
            }
        }

        if ( tickerInfoList.size() > 0 )
        {
            ticker   = new Ticker(orientation, tickerInfoList, screenSize);
        }

        return ticker;
    }

    /**
     * Portrait and landscape sizes are stored apart so a rotation never overwrites the other
     * orientation; a parent size of -1 means not yet known and an adjusted size of 0 means not yet
     * computed.
     */
    public final class TickerInfo
    {
        private double        imageRatio;
        private int           portParentWidth;
        private int           portParentHeight;
        private int           landParentWidth;
        private int           landParentHeight;
        private int           bitmapWidth;
        private int           bitmapHeight;
        private int           portAdjustedWidth;
        private int           portAdjustedHeight;
        private int           landAdjustedWidth;
        private int           landAdjustedHeight;
        private boolean       isPortSizeFixed;
        private boolean       isLandSizeFixed;

        public Bitmap         image;
        public AdditionalInfoParser.TickerAd       tickerAd;

        /**
         * Any orientation other than portrait stores its parent size in the landscape slot; sizes
         * are computed only when the bitmap is non-null, and then tickerAd must be non-null too.
         */
        public TickerInfo(int orientation, int parentWidht, int parentHeight, Bitmap image, AdditionalInfoParser.TickerAd tickerAd)
        {
            this.imageRatio         =  -1.0d;
            this.portParentWidth    =  -1;
            this.portParentHeight   =  -1;
            this.landParentWidth    =  -1;
            this.landParentHeight   =  -1;
            this.bitmapWidth        =  -1;
            this.bitmapHeight       =  -1;
            this.portAdjustedWidth  =   0;
            this.portAdjustedHeight =   0;
            this.landAdjustedWidth  =   0;
            this.landAdjustedHeight =   0;
            this.isPortSizeFixed    = false;
            this.isLandSizeFixed    = false;
            this.image              = null;
            this.tickerAd           = null;

            if ( orientation == Configuration.ORIENTATION_PORTRAIT )
            {
                this.portParentWidth  = parentWidht; 
                this.portParentHeight = parentHeight;
            }
            else
            {
                this.landParentWidth  = parentWidht;
                this.landParentHeight = parentHeight;
            }

            this.tickerAd   = tickerAd;
            
            this.image      = image;
            if ( this.image != null )
            {
                this.bitmapWidth  = this.image.getWidth();
                this.bitmapHeight = this.image.getHeight();
                
                String pattern = "#.##";
                DecimalFormat   df = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
                // Divides the percent by 100 and keeps two decimals; US symbols make the decimal
                // separator a dot whatever the device locale, so parseDouble can read it back. For
                // example 33 gives 0.33 and 150 gives 1.5.
                this.imageRatio = Double.parseDouble(df.format(this.tickerAd.sizePercent / 100d));
                
                BKLog.e("######################################  Image ratio : " + this.imageRatio + ", sizepercent : " + this.tickerAd.sizePercent + ", 50/100 = " + 50/100);
                
                // Only the orientation passed in is sized now; the other waits for setParentSize.
                this.setTickerSize(orientation);
            }
        }

        /**
         * Width is the parent width scaled by imageRatio, and height follows the bitmap's aspect
         * ratio. Example: parent width 1080 and ratio 0.33 give 356.4, rounded to 356; for a 600
         * by 100 bitmap, 356 * 100 / 600 is done in integer arithmetic and yields 59. A bitmap
         * width of 0 would throw ArithmeticException.
         */
        private void setTickerSize(int orientation)
        {
            BKLog.e("-- set Ticker size - TickerInfo class");
            BKLog.e("image ratio : " + this.imageRatio + ", bitmap width : " + this.bitmapWidth + ", bitmapHeight : " + this.bitmapHeight);
            if ( orientation == Configuration.ORIENTATION_PORTRAIT &&
                    isPortSizeFixed == false )
            {
                this.portAdjustedWidth  = 
                    (int) Math.round((double) this.portParentWidth * this.imageRatio);
                this.portAdjustedHeight = 
                    Math.round(this.portAdjustedWidth * this.bitmapHeight / this.bitmapWidth);
                // Marks portrait as done, so later calls from setParentSize leave this size alone.
                this.isPortSizeFixed    = true;
                BKLog.e("portparentwidth : " + this.portParentWidth + ", portParentHeight = " + this.portParentHeight);
                BKLog.e("portAdjustedWidth : " + this.portAdjustedWidth + ", portAdjustedHeight : " + this.portAdjustedHeight);
            }
            else if ( orientation == Configuration.ORIENTATION_LANDSCAPE &&
                    isLandSizeFixed == false )
            {
                this.landAdjustedWidth  = 
                    (int) Math.round((double) this.landParentWidth * this.imageRatio);
                this.landAdjustedHeight = 
                    Math.round(this.landAdjustedWidth * this.bitmapHeight / this.bitmapWidth);
                this.isLandSizeFixed    = true;
                BKLog.e("landParentwidth : " + this.landParentWidth + ", landParentHeight = " + this.landParentHeight);
                BKLog.e("landAdjustedWidth : " + this.landAdjustedWidth + ", landAdjustedHeight : " + this.landAdjustedHeight);
            }
        }

        /**
         * A parent size counts as known only when both dimensions are positive, so the initial -1
         * reads as missing; orientations other than portrait or landscape always give false.
         */
        public final boolean isParentSizeAvailable(int orientation)
        {
            boolean isParentSizeValid = false;
            if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
                isParentSizeValid = this.landParentHeight > 0 && this.landParentWidth > 0 ;
            else if ( orientation == Configuration.ORIENTATION_PORTRAIT )
                isParentSizeValid = this.portParentHeight > 0 && this.portParentWidth > 0 ;

            return isParentSizeValid;
        }

        /**
         * Stores the screen size and sizes the entry, but only for an orientation not yet fixed;
         * other orientation values are ignored.
         */
        public final void setParentSize(int orientation, CommonUtils.ScreenSize screenSize)
        {
            if ( orientation == Configuration.ORIENTATION_PORTRAIT )
            {
                if ( this.isPortSizeFixed == false )
                {
                    this.portParentWidth    = screenSize.mWidth;
                    this.portParentHeight   = screenSize.mHeight;

                    this.setTickerSize(orientation);
                }
            }
            else if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                if ( this.isLandSizeFixed == false )
                {
                    this.landParentWidth    = screenSize.mWidth;
                    this.landParentHeight   = screenSize.mHeight;
                    
                    this.setTickerSize(orientation);
                }
            }
        }

        /**
         * Any value other than portrait reads the landscape size, which is 0 until that
         * orientation has been sized.
         */
        public final int getWidth(int orientation)
        {
            return  orientation == Configuration.ORIENTATION_PORTRAIT ? 
                    this.portAdjustedWidth : this.landAdjustedWidth;
        }

        public final int getHeight(int orientation)
        {
            return  orientation == Configuration.ORIENTATION_PORTRAIT ? 
                    this.portAdjustedHeight: this.landAdjustedHeight;
        }

        /**
         * This accessor and the ones after it read straight from the parsed ad, so they throw
         * NullPointerException if tickerAd is null.
         */
        public final int getPosition()
        {
            return  this.tickerAd.position;
        }

        public final int getEndViewTime()
        {
            return  this.tickerAd.endViewSec;
        }

        public final String getClickThrough()
        {
            return  this.tickerAd.clickThrough;
        }
        
        public final String getClickTracking()
        {
            return  this.tickerAd.clickTracking;
        }
    }

    /**
     * Holds the sized entries plus one ready flag per orientation, telling whether every entry has
     * a size for it.
     */
    public final class Ticker
    {
        public ArrayList<TickerInfo> tickerList;

        public boolean          isLandscapeReady;
        public boolean          isPortraitReady;
        

        /**
         * The creating orientation is marked ready because build already sized every entry for it;
         * for any other orientation tickerList stays null, which setSize tolerates.
         */
        public Ticker(int orientation, ArrayList<TickerInfo> tickerList, CommonUtils.ScreenSize screenSize)
        {
            this.isLandscapeReady    = false;
            this.isPortraitReady     = false;

            if ( orientation == Configuration.ORIENTATION_PORTRAIT )
            {
                this.tickerList      = tickerList;
                this.isPortraitReady = true;
            }
            else if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                this.tickerList      = tickerList;
                this.isLandscapeReady = true;
            }
        }

        /**
         * Sizes the entries the first time an orientation is seen, then flags it so repeat calls
         * after each rotation do nothing; it returns false in every case.
         */
        public final boolean setScreenSize(int orientation, CommonUtils.ScreenSize screenSize)
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                if (this.isPortraitReady == false) {
                    this.setSize(orientation, screenSize);
                    this.isPortraitReady = true;
                }
            }
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                if ( this.isLandscapeReady == false )
                {
                    this.setSize(orientation, screenSize);
                    this.isLandscapeReady  = true;
                }
            }

            return false;
        }

        /**
         * Only entries whose parent size for this orientation is not yet known are updated, so
         * entries sized at construction are left as they are.
         */
        private void setSize(int orientation, CommonUtils.ScreenSize screenSize)
        {
            if ( this.tickerList == null ) return;
            
            if ( orientation == Configuration.ORIENTATION_PORTRAIT )
            {
                for ( int i=0; i<this.tickerList.size(); i++ )
                {
                    if (this.tickerList.get(i).isParentSizeAvailable(orientation) == false )
                    {
                        this.tickerList.get(i).setParentSize(orientation, screenSize);
                    }
                }
                return;
            }
            else if ( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
                for ( int i=0; i<this.tickerList.size(); i++ )
                {
                    if ( this.tickerList.get(i).isParentSizeAvailable(orientation) == false )
                    {
                        this.tickerList.get(i).setParentSize(orientation, screenSize);
                    }
                }
            }
        }
    }
}
