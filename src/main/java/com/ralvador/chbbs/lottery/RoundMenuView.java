/*
 * Draws a circular prize wheel and places a rotated image for each sector. onDraw paints a
 * background disc, the alternately colored sectors, each prize name bent along an inner arc, and a
 * small disc over the sector tips. setChildMenuSize stores the sector count in static fields
 * shared by every instance, then builds the image views and adds them to the parent FrameLayout.
 * Their margins add this view's current getX()/getY(), so the view must already be attached and
 * positioned before that call. Each call adds a new set of image views; none are removed here.
 */
package com.ralvador.chbbs.lottery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvador.chbbs.R;

import java.util.ArrayList;

import reco.frame.tv.view.TvImageView;

/**
 * 圆形抽奖转盘菜单
 */
public class RoundMenuView extends ImageView {

    /**
     * Static, so a setChildMenuSize call on one wheel changes the sector count of every instance;
     * the default of 10 gives 36-degree sectors.
     */
    private static int childMenuSize = 10; // 默认10个子菜单
    /**
     * Also static and derived from childMenuSize, so it is recomputed whenever the count changes.
     */
    private static float childAngle = 360.0f / childMenuSize; // 每个扇区的角度
    /**
     * Rotation of sector 0's edge that whichSector uses for hit testing; setChildMenuSize resets
     * it to one sector angle.
     */
    private float offsetAngle = childAngle; // 初始扇区的偏移
    /**
     * Replaced in the constructor by a dimension. All drawing puts the circle's center at
     * (mRadius, mRadius), the view's top-left being the bounding box corner.
     */
    private float mRadius =288; //圆的半径
    private float mInnerRadius = 72; //内部小圆半径
    private RectF rectF = null; // 画扇形用的局部
    private Paint paint; // 画笔
    /**
     * Holds childMenuSize evenly spaced points on a circle slightly outside the wheel. Both
     * point-building methods clear and refill it, so the last caller owns its contents.
     */
    private ArrayList<PointF> subTextPoints = new ArrayList<PointF>();// 子menu的坐标点
    /**
     * One rotation angle per sector, index-aligned with the prize list; stays empty when there are
     * fewer than two sectors.
     */
    private ArrayList<Float> imageAngle = new ArrayList<>();//图片的旋转角度
    private LotteryDetailInfo mLotteryDetailInfo; //所有的数据源
    private Context mContext;

    // 初始化一些东西
    public RoundMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mContext = context;
        // Both radii must be read before init(), because init builds rectF from mRadius; calling
        // init first would size the sectors from the default radius.
        mRadius = context.getResources().getDimensionPixelOffset(R.dimen.value_288);
        mInnerRadius = context.getResources().getDimensionPixelSize(R.dimen.value_72);
        init();
    }

    private void init() {
        paint= new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Bounding box of the full wheel, anchored at the view origin, used for the sector arcs.
        rectF = new RectF(0, 0, mRadius * 2, mRadius * 2);
    }

    /**
     * 设置子菜单的数量
     */
    public void setChildMenuSize(int childMenuNumber, LotteryDetailInfo lotteryDetailInfo) {
        RoundMenuView.childMenuSize = childMenuNumber;
        // Float division, so a count of 0 gives Infinity rather than an exception; 8 sectors give
        // 45 degrees.
        childAngle = 360.0f / childMenuSize;
        offsetAngle = childAngle;
        // Must be assigned before calculateImagePositions, which does nothing while the data is
        // null.
        mLotteryDetailInfo = lotteryDetailInfo; //所有扇形的数据
        //根据共有多少项，来计算每项的大小和位置
        calculateImagePositions();
    }

    /**
     * With an even count the two reds alternate all the way round. With an odd count, plain
     * alternation would put two equal colors side by side at the wrap, because the last index and
     * index 0 are both even. For 5 sectors, indices 0, 2 get the brighter red, 1, 3 the darker,
     * and 4 a third shade.
     */
    private void drawArc(Canvas canvas, RectF rectF) {
        for (int i = 0; i < childMenuSize; i++) {
            // 先区分是单数还是双数（两种颜色）
            if(this.childMenuSize%2==0){
                if(i%2==0){
                    paint.setColor(Color.rgb(230, 71, 71));
                }else{
                    paint.setColor(Color.rgb(184, 52, 52));
                }
            }else{//如果是单数，区别一下最后一份的颜色
                if(i!=childMenuSize-1){
                    if(i%2==0){
                        paint.setColor(Color.rgb(230, 71, 71));
                    }else{
                        paint.setColor(Color.rgb(184, 52, 52));
                    }
                }else{
                    paint.setColor(Color.rgb(253, 106, 106));
                }
            }

            // Each start angle is i*childAngle - 90 - childAngle/2, so sector 0 is centered
            // straight up. With 10 sectors it spans -108 to -72 degrees in the canvas's
            // clockwise-from-3-o'clock convention.
            paint.setStyle(Paint.Style.FILL);
            // 一个扇形
            canvas.drawArc(rectF, i * childAngle - 90 - childAngle / 2, childAngle,
                    true, paint);
            // 计算扇形图标所在坐标
            double sectorDrawableAddX = mRadius
                    + getRoundX((mRadius / 3.0f) * 2, i, childMenuSize, -90);
            // An offset of -90 makes the angle i*360/n - 90 match each sector's center direction,
            // so the pair gives the point two thirds of the way out along sector i.
            double sectorDrawableAddY = mRadius
                    + getRoundY((mRadius / 3.0f) * 2, i, childMenuSize, -90);

        }
        //绘制扇形区域上的文字
        drawBendText(canvas);
    }

    /**
     * 获得每块饼在原点上的y 坐标（matrix 是方向相反的）
     *
     * @return y坐标 (sin)
     */
    private double getRoundY(float r, int i, int n, float offset_angle) {
        // The angle is i/n of a full turn plus the offset converted to radians. For i=0, n=10,
        // offset -90 this is sin(-π/2) = -1, giving y = -r, which is upward because screen y grows
        // downward.
        return r * Math.sin(i * 2 * Math.PI / n + (Math.PI / 180) * offset_angle);
    }

    /**
     * 获得每块饼在原点上的x 坐标（matrix 是方向相反的）
     *
     * @return x坐标 (cos)
     */
    private double getRoundX(float r, int i, int n, float offset_angle) {
        return r * Math.cos(i * 2 * Math.PI / n + (Math.PI / 180) * offset_angle);
    }

    @Override
    protected void onDraw (Canvas canvas){
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.rgb(193, 59, 58));
        canvas.drawCircle(mRadius, mRadius, mRadius, paint); //背景
        drawArc(canvas, rectF);
        paint.setColor(Color.rgb(253, 105, 105));
        canvas.drawCircle(mRadius, mRadius, mInnerRadius, paint); //中心小圆
    }

    /**
     * 计算两个点相对原点转过的角度
     *
     * @param x1 , y1   上一个点
     * @param x2 , y2   当前点
     */
    private double calculateScrollAngle(float x1, float y1,
                                        float x2, float y2) {
        double a1 = Math.atan2(y1, x1);// 获得结果范围 (-PI,PI)
        double a2 = Math.atan2(y2, x2);// 获得结果范围 (-PI,PI)

        // The difference is not wrapped: a1 at 170 degrees and a2 at -170 degrees give -340, not
        // 20.
        long d = Math.round((a2 - a1) / Math.PI * 180);

        return d;
    }

    /**
     * 判断落点位于哪个扇形区域
     *
     * @return 第几个扇形区域，在圆外返回-2,不位于任何一个扇形区域内则返回-1
     */
    private int whichSector(double X, double Y, double R) {
        // X and Y are relative to the wheel's center. The angle is rounded to whole degrees and
        // mapped into 0-360, and offsetAngle is normalized the same way.
        double distance = Math.sqrt(X * X + Y * Y);

        double angle = Math.round(Math.atan2(Y, X) / Math.PI * 180);
        // atan2 返回值 在 0到180以及负180到0之间
        if (angle < 0)
            angle = 360 - Math.abs(angle); // 角度在0-360之间

        double offset_angle = offsetAngle % 360 < 0 ? 360 + offsetAngle
                % 360 : offsetAngle % 360;
        if (distance > R) {
            return -2; // 在圆外
        } else {
            for (int i = 0; i < childMenuSize; i++) {
                // Sector bounds i*childAngle + offset can pass 360, so the angle is also tried
                // plus 360. With 10 sectors and an offset of 36, sector 9 spans 360 to 396, and a
                // point at 10 degrees matches it as 370.
                if (isSelect(angle, i, offset_angle)
                        || isSelect(angle + 360, i, offset_angle)) {
                    return i;
                }
            }
            return -1; // 在圆内，不在任何一个扇形内
        }
    }

    /**
     * Both bounds are strict, so an angle lying exactly on a sector edge matches no sector and
     * whichSector returns -1.
     */
    private boolean isSelect(double d, int i, double offset_angle) {
        // 扇形有初始的偏移量 ，默认偏移为一个子菜单
        return (d > i * childAngle + offset_angle % 360 && d < (1 + i)
                * childAngle + offset_angle % 360);
    }


    /**
     * Uses a 356-degree arc on a radius slightly larger than the wheel, starting at sector 0's
     * edge. Ten sectors therefore give points 35.6 degrees apart. Each label's rotation is the
     * direction of the chord to the next point, wrapping from the last point to the first. The
     * method needs at least two sectors, since every label's width is the chord from point 0 to
     * point 1.
     */
    private void calculateTextPositions(){
        if(mLotteryDetailInfo!=null) {
            ArrayList<LotteryDetailInfo.PrizeItemInfo> prizeItemInfos = mLotteryDetailInfo.getPrizeList();

            if (prizeItemInfos != null && prizeItemInfos.size() > 0) {
                Point point = new Point((int) mRadius, (int) mRadius);
                final float rHeight =   mRadius + mContext.getResources().getDimensionPixelSize(R.dimen.value_9);
                RectF rectF = new RectF(point.x - rHeight, point.y - rHeight, point.x + rHeight, point.y + rHeight);
                Path path = new Path();
                float drawAngle = 270 - childAngle / 2;

                path.addArc(rectF, drawAngle, 356);
                final PathMeasure pathMeasure = new PathMeasure(path, false);
                subTextPoints.clear();
                for (int i = 0; i < childMenuSize; i++) {
                    float currentX = 0f;
                    float currentY = 0f;
                    float pos[] = {0f, 0f};
                    // The array passed here receives the position, not the tangent, so pos[0] and
                    // pos[1] are the x and y of the point.
                    pathMeasure.getPosTan(i * pathMeasure.getLength() / childMenuSize, pos, null);
                    currentX = pos[0];
                    currentY = pos[1];
                    subTextPoints.add(new PointF(currentX, currentY));
                }

                for (int i = 0; i < this.childMenuSize; i++) {
                    if(childMenuSize>=2){
                        float angle = 0;
                        if(i!=childMenuSize-1) {
                            angle = angle(subTextPoints.get(i).x, subTextPoints.get(i).y, subTextPoints.get(i).x + 30, subTextPoints.get(i).y, subTextPoints.get(i + 1).x, subTextPoints.get(i + 1).y);
                        }else{
                            angle = angle(subTextPoints.get(i).x, subTextPoints.get(i).y, subTextPoints.get(i).x + 30, subTextPoints.get(i).y, subTextPoints.get(0).x, subTextPoints.get(0).y);
                        }
                    //画出某个点上的文字
                    RotateTextView textView = new RotateTextView(mContext, angle, subTextPoints.get(i));
                    // A prize list shorter than the sector count leaves the remaining labels empty
                    // instead of failing.
                    if (i >= 0 && i < prizeItemInfos.size()) {
                        textView.setText(prizeItemInfos.get(i).getName());
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.value_30));
                    textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.value_12);
                    textView.setPadding(padding,0,padding,0);
                    textView.setMaxLines(2);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                     double pointLeng = pointLength(subTextPoints.get(0), subTextPoints.get(1));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)pointLeng,mContext.getResources().getDimensionPixelSize(R.dimen.value_66));
                    params.leftMargin = (int) (subTextPoints.get(i).x + RoundMenuView.this.getX());
                    params.topMargin = (int) (subTextPoints.get(i).y + RoundMenuView.this.getY());
                    textView.setLayoutParams(params);
                    textView.setIncludeFontPadding(false);
                    FrameLayout rotateLayout = (FrameLayout) this.getParent();
                    rotateLayout.addView(textView);
                     // A 1 ms animation with fillAfter keeps the view drawn rotated about its
                     // top-left corner. Only the drawing turns; the layout bounds stay unrotated.
                     RotateAnimation rotateAnimation  = new RotateAnimation(0f, angle,
                            RotateAnimation.RELATIVE_TO_SELF, 0.0f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.0f);
                    rotateAnimation.setDuration(1);
                    rotateAnimation.setFillAfter(true);
                    textView.startAnimation(rotateAnimation);
                   }
                }
            }
        }
    }

    /**
     * 计算两点连线与水平方向的夹角
     */
    public static double calculateXYAngle(double startx,double starty,double endx,double endy){
        // For start (0,0) and end (1,1), atan gives 45 degrees, and the first branch returns -45:
        // down-right on screen maps to -45.
        double radian  = Math.atan(Math.abs((endy - starty) / (endx - startx)));//用反三角函数求弧度
        double angle = 180 * radian / Math.PI;
        if(endx>startx&&endy>starty){ //第一象限
            angle =  -angle;
        }else if(endx>startx&&endy<starty){ //第四象限
            // 保持原角度
        }else if(endx<startx&&endy>starty){  //第二象限
            angle =  - (180 - angle);
        }else{//第三象限
            angle =  180 - angle;
        }
        return angle;
    }

    public double pointLength(PointF a,PointF c){
        return Math.sqrt(Math.pow((a.x-c.x),2)+Math.pow((a.y-c.y),2));
    }
    /**
     * Applies the law of cosines for the angle at (cen1,cen2) between the rays to the first and
     * second points. When the second point is higher on screen, the angle becomes 360 minus that.
     * With the first point 30 px to the right of the center, a second point straight below yields
     * 90 and one straight above yields 270, i.e. clockwise from rightward. If the second point
     * coincides with the center, the distance is zero and the result is NaN.
     */
    public static float angle(float cen1,float cen2,float first1,float first2,float second1,float second2){
        float dx1 = first1-cen1;
        float dy1 = first2 - cen2;
        float dx2 = second1 - cen1;
        float dy2 = second2 - cen2;
        float dx3 = first1 - second1;
        float dy3 = first2 - second2;
        double distantab = Math.sqrt(Math.pow(dx1,2) + Math.pow(dy1,2));
        double distantac = Math.sqrt(Math.pow(dx2,2) + Math.pow(dy2,2));
        double distantbc = Math.sqrt(Math.pow(dx3,2) + Math.pow(dy3,2));
        double cosAngle = (Math.pow(distantab,2) + Math.pow(distantac,2) - Math.pow(distantbc,2)) / (2 * distantab * distantac);
        float angle = (float) (Math.acos(cosAngle) / Math.PI) * 180;
        if(second2<first2){
            angle = 360 - angle;
        }
        double resultAngle = Math.toDegrees(Math.acos(cosAngle));
        if(second2<first2){
            resultAngle = 360 - resultAngle;
        }
        return (float) resultAngle;
    }

    /**
     * // 绘制扇形区域上的文字
     */
    private void drawBendText(Canvas canvas) {
        // Each name is placed on its own arc of childAngle degrees at radius mRadius minus a
        // dimension, so the text lies inside its sector. The first arc starts at 270 -
        // childAngle/2, the same edge drawArc uses for sector 0. The loop stops at the smaller of
        // the prize count and the sector count.
        if (mLotteryDetailInfo != null) {
            ArrayList<LotteryDetailInfo.PrizeItemInfo> prizeItemInfos = mLotteryDetailInfo.getPrizeList();

            if (prizeItemInfos != null && prizeItemInfos.size() > 0 && childMenuSize > 0) {
                float drawAngle = 270f - childAngle / 2; //文字的起始角度
                Point point = new Point((int) mRadius, (int) mRadius);
                final float radius = mRadius - mContext.getResources().getDimensionPixelSize(R.dimen.value_39);
                RectF rectF = new RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius);
                paint.setColor(Color.rgb(255, 255, 255));
                paint.setStyle(Paint.Style.FILL);
                //绘制文字
                paint.setTextSize(mContext.getResources().getDimension(R.dimen.value_30));
                // 每段圆弧的长度，用于让文字在圆弧内居中
                double arcWidth  = 2 * Math.PI * radius / childMenuSize;
                for (int i = 0; i < prizeItemInfos.size() && i < childMenuSize; i++) {
                    Path path = new Path();
                    path.addArc(rectF, drawAngle, childAngle);
                    drawAngle += childAngle;
                    Rect rect = new Rect();
                    // A missing name is replaced in the shared data item by its index, so "3"
                    // stays stored on prize 3.
                    if(prizeItemInfos.get(i).getName()==null){
                        prizeItemInfos.get(i).setName("" + i);
                    }
                    paint.getTextBounds(prizeItemInfos.get(i).getName(), 0,prizeItemInfos.get(i).getName().length(), rect);
                    double spacing = 10;
                    // Centers the text as an offset along its arc. At radius 200 with 10 sectors,
                    // arcWidth is about 125.7; text 60 px wide gives an offset of about 32.8. Text
                    // wider than the arc keeps the default offset of 10.
                    if(arcWidth>rect.width()) {
                        spacing = (arcWidth - rect.width()) / 2;
                    }
                    canvas.drawTextOnPath(prizeItemInfos.get(i).getName(), path, (float)spacing, 0,paint);
                }
            }
        }
    }

    /**
     * Fills imageAngle first, then finds each sector's arc midpoint on the outer radius and pulls
     * it toward the center to get the image center. prizeItemInfos.get(i) and imageAngle.get(i)
     * are read for every sector, so the prize list must hold at least childMenuSize items and
     * there must be at least two sectors.
     */
    private void calculateImagePositions(){
        if(mLotteryDetailInfo!=null) {
            ArrayList<PointF> subImageCenterPointFs = new ArrayList<>();
            ArrayList<LotteryDetailInfo.PrizeItemInfo> prizeItemInfos = mLotteryDetailInfo.getPrizeList();
            if (prizeItemInfos != null && prizeItemInfos.size() > 0) {
                calculateImageRotateAngle(); // 计算每个图片的旋转角度
                Point point = new Point((int) mRadius, (int) mRadius);
                final float rHeight = mRadius +  mContext.getResources().getDimensionPixelSize(R.dimen.value_9);
                RectF rectF = new RectF(point.x - rHeight, point.y - rHeight, point.x + rHeight, point.y + rHeight);
                float drawAngle = 270 - childAngle / 2;
                float ivWidth = mContext.getResources().getDimensionPixelSize(R.dimen.value_78); //条目图片的宽
                float ivHeight =mContext.getResources().getDimensionPixelSize(R.dimen.value_99); //条目图片的高
                for (int i = 0; i < childMenuSize; i++) {
                        Path path = new Path();
                        path.addArc(rectF, drawAngle, childAngle);
                        drawAngle += childAngle;
                        float currentX = 0f;
                        float currentY = 0f;
                        PathMeasure pathMeasure = new PathMeasure(path, false);
                        for (int j = 0; j < 2; j++) {
                            float pos[] = {0f, 0f};
                            // Only j=1, half the arc length, is kept; that is the arc's midpoint
                            // and lies on the sector's center line.
                            pathMeasure.getPosTan(j * pathMeasure.getLength() / 2, pos, null);
                            currentX = pos[0];
                            currentY = pos[1];
                            if(j%2==1){// 取圆弧的中点
                                PointF centerPointF = calculateImageCenter(currentX, currentY, point.x, point.y); //图片中心位于圆弧中点与圆心的连线上
                                subImageCenterPointFs.add(centerPointF);
                            }
                        }
                }
                for (int i = 0; i < this.childMenuSize; i++) {
                    if(childMenuSize>=2) {
                        TvImageView imgView = new TvImageView(mContext);
                        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        double pointLeng = pointLength(subImageCenterPointFs.get(0), subImageCenterPointFs.get(1));
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)pointLeng, mContext.getResources().getDimensionPixelSize(R.dimen.value_66));
                        params.leftMargin = (int) (subImageCenterPointFs.get(i).x + RoundMenuView.this.getX() - ivWidth / 2);
                        params.topMargin = (int) (subImageCenterPointFs.get(i).y + RoundMenuView.this.getY() - ivHeight / 2);
                        // Overrides the chord-based width given to the constructor, so each image
                        // gets the fixed image size and its margins center it on the computed
                        // point.
                        params.width = (int) ivWidth;
                        params.height = (int) ivHeight;
                        imgView.setLayoutParams(params);
                        FrameLayout imageLayout = (FrameLayout) RoundMenuView.this.getParent();
                        imageLayout.addView(imgView);
                        if (prizeItemInfos.get(i).getImageOnWheel() == null) {
                            imgView.setImageResource(R.drawable.ic_account_coin); //设置本地图片
                            // The local image is turned about its own center. For a remote image,
                            // the angle and size are passed on to configImageUrl instead.
                            RotateAnimation rotateAnimation = new RotateAnimation(0f, imageAngle.get(i),
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setDuration(1);
                            rotateAnimation.setFillAfter(true);
                            imgView.startAnimation(rotateAnimation);
                        } else {
                            imgView.configImageUrl("http://forum.example/data/attachment/common/" + prizeItemInfos.get(i).getImageOnWheel(), imageAngle.get(i),(int)ivWidth,(int)ivHeight);
                        }
                    }

                }
            }
        }
    }

    /**
     * 计算点(a,b)与点(c,d)连线上的图片中心点
     */
    private PointF calculateImageCenter(float a, float b, float c, float d) {
        // Moves t = 12/28 of the way from (a,b) toward (c,d). A point 300 px from the center ends
        // up (16/28)*300, about 171.4 px, from it.
        float t = 12 / 28f;
        PointF pF = new PointF();
        pF.x = (1 - t) * a + t * c;
        pF.y = (1 - t) * b + t * d;
        return pF;
    }


    /**
     * Builds the same evenly spaced points as calculateTextPositions, then stores each chord's
     * clockwise angle from horizontal. With 4 sectors the points are 89 degrees apart starting at
     * 225. Sector 0's chord runs almost rightward and gets about 359.5 degrees, so its image stays
     * nearly upright.
     */
    private void calculateImageRotateAngle(){
        Point point = new Point((int) mRadius, (int) mRadius);
        final float rHeight =   mRadius + mContext.getResources().getDimensionPixelSize(R.dimen.value_9);
        RectF rectF = new RectF(point.x - rHeight, point.y - rHeight, point.x + rHeight, point.y + rHeight);
        Path path = new Path();
        float drawAngle = 270 - childAngle / 2;

        path.addArc(rectF, drawAngle, 356);
        final PathMeasure pathMeasure = new PathMeasure(path, false);
        subTextPoints.clear();
        for (int i = 0; i < childMenuSize; i++) {
            float currentX = 0f;
            float currentY = 0f;
            float pos[] = {0f, 0f};
            pathMeasure.getPosTan(i * pathMeasure.getLength() / childMenuSize, pos, null);
            currentX = pos[0];
            currentY = pos[1];
            subTextPoints.add(new PointF(currentX, currentY));
        }
        imageAngle.clear();
        for (int i = 0; i < this.childMenuSize; i++) {
            if(childMenuSize>=2){
                float angle = 0;
                if(i!=childMenuSize-1) {
                    angle = angle(subTextPoints.get(i).x, subTextPoints.get(i).y, subTextPoints.get(i).x + 30, subTextPoints.get(i).y, subTextPoints.get(i + 1).x, subTextPoints.get(i + 1).y);
                }else{
                    angle = angle(subTextPoints.get(i).x, subTextPoints.get(i).y, subTextPoints.get(i).x + 30, subTextPoints.get(i).y, subTextPoints.get(0).x, subTextPoints.get(0).y);
                }
                imageAngle.add(angle);
            }
        }
    }
}
