/*
 * Paints an opaque backdrop: a solid dark fill, then three radial gradients whose centres and
 * radii are fractions of the current bounds, so the glows rescale with the view.
 */
package com.milerix.ultra.own;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Dark background with three layered radial glows.
final class BackdropDrawable extends Drawable {
	private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
	@Override public void draw(Canvas c){float w=getBounds().width(),h=getBounds().height();c.drawColor(0xff121139);
		// Every gradient fades to a fully transparent outer stop, so each layer blends over the
		// ones below it.
		paint.setShader(new RadialGradient(w*.58f,h*.38f,w*.85f,new int[]{0xff554264,0xff252046,0x00181840},null,Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,paint);
		paint.setShader(new RadialGradient(w*.92f,h*.86f,w*.56f,new int[]{0xffffad69,0xffbb5d51,0x00ab335c},null,Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,paint);
		// This centre lies below the bottom edge, so only the upper part of the glow shows.
		paint.setShader(new RadialGradient(w*.43f,h*1.08f,w*.5f,new int[]{0xffab0037,0x668f004d,0x001b103c},null,Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,paint);paint.setShader(null);}
	@Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter color){}@Override public int getOpacity(){return PixelFormat.OPAQUE;}
}
