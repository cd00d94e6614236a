/*
 * Builds the start menu as a FrameLayout whose children sit at absolute positions in a fixed
 * design grid, scaled to fit and centred. The constructor and every size change post arrange,
 * which discards all children and recreates logo, title, large tiles, compact tiles and small text
 * buttons for the current orientation. Each focusable child carries a "tile_<id>" tag and a
 * generated view id, which the landscape focus links look up, and a click passes that id to
 * Actions.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StudioStartScreen extends FrameLayout {
	/**
	 * Receives the id of the clicked tile, such as "live", "reload" or "child", not its visible
	 * label.
	 */
	public interface Actions { void open(String action); }
	private final Activity owner; private final Actions actions; private final boolean child;
	/**
	 * Set by arrange and read by put and label; they hold meaningful values only after arrange has
	 * run on a non-zero size.
	 */
	private float scale,left,top;

	/**
	 * Arranging is posted because the view has no size yet inside its constructor; arrange itself
	 * also returns early while the size is zero.
	 */
	public StudioStartScreen(Activity a,boolean child,String expiry,Actions actions){super(a);owner=a;this.child=child;this.actions=actions;setBackground(backdrop(owner));setClipChildren(false);setContentDescription("Startseite");post(()->arrange(expiry));}
	public static Drawable backdrop(){return StudioSkin.palette("classic").backdrop();}
	public static Drawable backdrop(Context c){return StudioSkin.of(c).backdrop(c);}
	private String lastExpiry="";
	private TextView timeText;
	/**
	 * Shows the current time in German date style above the expiry text; nothing visible changes
	 * until a landscape arrange has created timeText.
	 */
	public void updateExpiry(String expiry){lastExpiry=expiry;if(timeText!=null)timeText.setText(new SimpleDateFormat("dd.MM.yyyy  ·  HH:mm",Locale.GERMANY).format(new Date())+"\n"+expiry);}
	@Override protected void onSizeChanged(int w,int h,int oldw,int oldh){super.onSizeChanged(w,h,oldw,oldh);post(()->arrange(lastExpiry));}

	// Places a view in design units (1030x540 landscape, 540x850 portrait), scaled and centered.
	private void put(View v,float x,float y,float w,float h){FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(Math.max(1,(int)(w*scale)),Math.max(1,(int)(h*scale)));p.leftMargin=(int)(left+x*scale);p.topMargin=(int)(top+y*scale);addView(v,p);}    private TextView label(String s,float size){TextView t=new TextView(owner);t.setText(s);t.setTextColor(Color.WHITE);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,size*scale);t.setGravity(Gravity.CENTER);return t;}

	private void arrange(String expiry){
		lastExpiry=expiry;
		if(getWidth()==0||getHeight()==0)return;
		// Removing every child first keeps repeated calls from stacking duplicate views and
		// duplicate tags.
		removeAllViews();
		// A square view counts as landscape. Example: 1920x1080 gives scale min(1920/1030,
		// 1080/540) = 1.864, so width fills, left is 0 and top is (1080 - 540*1.864)/2, about 36.7
		// px.
		boolean landscape=getHeight()<=getWidth();int dw=landscape?1030:540,dh=landscape?540:850;scale=Math.min(getWidth()/(float)dw,getHeight()/(float)dh);
		left=(getWidth()-dw*scale)/2;top=(getHeight()-dh*scale)/2;
		ImageView logo=new ImageView(owner);logo.setImageDrawable(owner.getApplicationInfo().loadIcon(owner.getPackageManager()));logo.setScaleType(ImageView.ScaleType.FIT_CENTER);logo.setContentDescription(owner.getApplicationInfo().loadLabel(owner.getPackageManager()));
		put(logo,landscape?466:220,30,98,98);
		TextView title=label(owner.getApplicationInfo().loadLabel(owner.getPackageManager()).toString(),17);title.setTypeface(null,android.graphics.Typeface.BOLD);put(title,landscape?365:100,131,landscape?300:340,28);
		// Portrait puts Live-TV at full width above two-column rows, with no clock label and no
		// explicit focus links.
		if(!landscape){
			tile("live","Live-TV","live",30,185,480,180,false);
			tile("movies","Filme","movies",30,385,230,145,false);tile("series","Serien","series",280,385,230,145,false);
			tile("account","Konto","account",30,550,230,115,false);tile("playlist","Playlist wechseln","playlist",280,550,230,115,false);
			tile("settings","Einstellungen","settings",30,685,150,52,true);tile("reload","Neu laden","reload",195,685,150,52,true);tile("lists","Favoriten","folder",360,685,150,52,true);
			small("child",child?"Kindermodus AN":"Kindermodus AUS",30,765,230);small("discover","Entdecken",280,765,230);small("history","Verlauf verwalten",30,812,230);small("search","Suche",280,812,230);
		}
		else{
			tile("live","Live-TV","live",44,175,272,270,false);tile("movies","Filme","movies",334,174,195,130,false);tile("series","Serien","series",542,173,199,132,false);
			tile("account","Konto","account",335,321,193,124,false);tile("playlist","Playlist wechseln","playlist",544,321,193,124,false);
			tile("settings","Einstellungen","settings",752,177,214,58,true);tile("reload","Neu laden","reload",752,282,214,58,true);tile("lists","Favoriten","folder",752,387,214,58,true);
			small("child",child?"Kindermodus AN":"Kindermodus AUS",44,486,272);small("discover","Entdecken",334,486,195);small("history","Verlauf verwalten",542,486,199);small("search","Suche",752,486,214);
			// The clock label exists only in landscape; updateExpiry fills it at once from the
			// remembered expiry.
			timeText=label("",11);timeText.setGravity(Gravity.TOP|Gravity.RIGHT);timeText.setTextColor(0xffeee4ed);put(timeText,735,40,230,58);updateExpiry(lastExpiry);
		}
		// D-pad focus order for the landscape grid
		if(landscape){
		// Arguments are id, left, right, up, down; a tile linked to itself on a side, like live to
		// the left, keeps focus from leaving the grid there.
		links("live","live","movies","live","child");links("movies","live","series","movies","account");links("series","movies","settings","series","playlist");links("account","live","playlist","movies","discover");
		links("playlist","account","reload","series","history");links("settings","series","settings","settings","reload");links("reload","playlist","reload","settings","lists");links("lists","playlist","lists","reload","search");
		links("child","child","discover","live","child");links("discover","child","history","account","discover");links("history","discover","search","playlist","history");links("search","history","search","lists","search");}
		View first=findViewWithTag("tile_live");if(first!=null)first.requestFocus();
	}

	/**
	 * Every named tag must exist among the current children, otherwise findViewWithTag returns
	 * null and this throws; the ids generated in tile and small are what setNextFocus*Id points
	 * at.
	 */
	private void links(String id,String left,String right,String up,String down){View v=findViewWithTag("tile_"+id);v.setNextFocusLeftId(findViewWithTag("tile_"+left).getId());v.setNextFocusRightId(findViewWithTag("tile_"+right).getId());v.setNextFocusUpId(findViewWithTag("tile_"+up).getId());v.setNextFocusDownId(findViewWithTag("tile_"+down).getId());}

	private void tile(String id,String labelText,String ico,float x,float y,float w,float h,boolean compact){
		LinearLayout t=new LinearLayout(owner);t.setId(View.generateViewId());t.setTag("tile_"+id);t.setOrientation(compact?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);t.setGravity(Gravity.CENTER);
		// On API 26 and later the platform focus highlight is switched off, leaving the border
		// drawn by style as the focus cue.
		t.setFocusable(true);t.setClickable(true);if(Build.VERSION.SDK_INT>=26)t.setDefaultFocusHighlightEnabled(false);t.setContentDescription(labelText);
		float corner=9*scale;
		StudioSkin skin=StudioSkin.of(owner);
		Runnable style=()->{
// Compact tiles keep the skin's RGB but swap in alpha 0x11 or 0x22 (mask 0xffffff, then OR),
// staying faint; a focused large tile starts from the selected colour unless the skin is classic;
// the cinema skin replaces the colours with three stops and lifts the focused tile. Focus thickens
// the border from 1.5 to 3 design units, at least 1 px.
int[] cols=compact?(skin.classic()?new int[]{0x22460e30,0x114d1229}:new int[]{(skin.tile&0xffffff)|0x11000000,(skin.tileEnd&0xffffff)|0x22000000}):(t.hasFocus()&&!skin.classic()?new int[]{skin.selected,skin.tile}:new int[]{skin.tile,skin.tileEnd});GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,cols);if(skin.cinema()){g.setColors(t.hasFocus()?new int[]{0xcc77b9c7,0xbb144655,0xdd0d2937}:new int[]{0x8879a8b5,0x88334e60,0xbb102b39});g.setGradientType(GradientDrawable.LINEAR_GRADIENT);t.setTranslationZ(t.hasFocus()?8*scale:0);}g.setCornerRadius(corner);g.setStroke(Math.max(1,(int)(scale*(t.hasFocus()?3:1.5))),t.hasFocus()?skin.accent:skin.edge);t.setBackground(g);t.setElevation((compact?0:10)*scale);};
		// The listener repaints on each focus change; the direct call gives the initial unfocused
		// look.
		t.setOnFocusChangeListener((v,f)->style.run());style.run();
		// Icon side in design units is 30 for compact, 103 for Live-TV, 49 otherwise; compact
		// tiles are horizontal, so the gap goes right of the icon, while vertical tiles put it
		// below.
		Icon vector=new Icon(owner,ico);int side=(int)((compact?30:id.equals("live")?103:49)*scale);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(side,side);if(compact)lp.setMargins(0,0,(int)(18*scale),0);else lp.setMargins(0,0,0,(int)((id.equals("live")?17:7)*scale));
		t.addView(vector,lp);
		TextView txt=label(labelText,id.equals("live")?23:compact?16:id.equals("playlist")?15:17);txt.setTypeface(null,android.graphics.Typeface.BOLD);t.addView(txt);
		t.setOnClickListener(v->actions.open(id));put(t,x,y,w,h);
	}

	/**
	 * Small text buttons are 32 design units tall; focus swaps the translucent base colour (skin
	 * base with alpha 0x33, or a fixed colour for classic) for the skin's selected colour.
	 */
	private void small(String id,String labelText,float x,float y,float w){TextView t=label(labelText,12);t.setTag("tile_"+id);t.setId(View.generateViewId());t.setFocusable(true);t.setClickable(true);t.setContentDescription(labelText);t.setOnFocusChangeListener((v,f)->{StudioSkin sk=StudioSkin.of(owner);t.setBackgroundColor(f?sk.selected:(sk.classic()?0x331b1235:(StudioSkin.of(owner).base&0xffffff)|0x33000000));});t.setBackgroundColor(StudioSkin.of(owner).classic()?0x331b1235:(StudioSkin.of(owner).base&0xffffff)|0x33000000);t.setOnClickListener(v->actions.open(id));put(t,x,y,w,32);}

	// Line-art icon drawn on a 100x100 grid scaled to the view size.
	public static final class Icon extends View {
		private final String kind; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		public Icon(Context c,String kind){super(c);this.kind=kind;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
		private void circle(Canvas c,float x,float y,float r){c.drawCircle(x,y,r,paint);}private void line(Canvas c,float x1,float y1,float x2,float y2){c.drawLine(x1,y1,x2,y2,paint);}
		private void rect(Canvas c,float x1,float y1,float x2,float y2,float ry){c.drawRoundRect(x1,y1,x2,y2,ry,ry,paint);}private void triangle(Canvas c,float x,float y,float s){Path p=new Path();p.moveTo(x,y);p.lineTo(x+s,y+.6f*s);p.lineTo(x,y+1.2f*s);p.close();c.drawPath(p,paint);}
		/**
		 * All coordinates below are on a 100x100 grid, and scaling the canvas scales the 4-unit
		 * stroke too; the style is reset to STROKE on each draw because the live branch switches
		 * it to FILL.
		 */
		@Override protected void onDraw(Canvas c){super.onDraw(c);c.save();float sx=getWidth()/100f,sy=getHeight()/100f;c.scale(sx,sy);paint.setColor(Color.WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(4f);paint.setStrokeCap(Paint.Cap.ROUND);
		// Any kind not matched, including "folder" from the Favoriten tile, falls to the final
		// folder outline; account and playlist share the two-person glyph, playlist adding arrows.
		// Settings spokes run from radius 24 to 36 every 45 degrees, so for i=2 from (50,74) to
		// (50,86).
		if(kind.equals("live")){rect(c,9,24,91,88,12);rect(c,23,38,77,73,5);line(c,35,7,51,23);line(c,69,5,51,23);paint.setStyle(Paint.Style.FILL);triangle(c,45,46,16);}
		else if(kind.equals("movies")){c.drawArc(10,6,90,90,42,300,false,paint);triangle(c,43,31,25);}
		else if(kind.equals("series")){rect(c,17,36,87,88,3);Path a=new Path();a.moveTo(14,24);a.lineTo(78,9);a.lineTo(84,29);a.lineTo(20,44);a.close();c.drawPath(a,paint);for(int i=0;i<4;i++){line(c,23+i*15,22-i*3,34+i*15,33-i*3);}}
		else if(kind.equals("account")||kind.equals("playlist")){circle(c,38,30,13);circle(c,66,31,12);c.drawArc(17,45,60,87,180,180,false,paint);c.drawArc(48,46,87,88,185,175,false,paint);line(c,17,65,17,83);line(c,87,65,87,83);line(c,17,83,87,83);if(kind.equals("playlist")){line(c,11,13,31,13);line(c,11,13,17,7);line(c,11,13,17,19);line(c,69,91,89,91);line(c,89,91,83,85);}}
		else if(kind.equals("settings")){circle(c,50,50,23);circle(c,50,50,9);for(int i=0;i<8;i++){double a=Math.PI*i/4;line(c,50+(float)Math.cos(a)*24,50+(float)Math.sin(a)*24,50+(float)Math.cos(a)*36,50+(float)Math.sin(a)*36);}}
		else if(kind.equals("reload")){c.drawArc(17,17,83,83,-72,310,false,paint);line(c,60,12,76,20);line(c,76,20,61,28);}
		else{Path f=new Path();f.moveTo(13,30);f.lineTo(40,30);f.lineTo(49,40);f.lineTo(88,40);f.lineTo(88,82);f.lineTo(13,82);f.close();c.drawPath(f,paint);}
		c.restore();}
	}
}
