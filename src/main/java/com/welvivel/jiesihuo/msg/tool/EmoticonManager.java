/*
 * Turns emoticon names written in square brackets into inline image spans for display. A single
 * shared instance holds the ordered name list, filled once in the constructor, and an icon size of
 * 24dp converted to pixels. getEmo goes from a drawable resource ID to a "[name]" span. convertMsg
 * scans free text for bracketed names and overlays the matching image on each one. Both depend on
 * a name's position in the list equaling its resource ID's offset from emo_000.
 */
package com.welvivel.jiesihuo.msg.tool;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.welvivel.jiesihuo.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 该方法主要用于解析文本中是否有emo表情
 */
public class EmoticonManager {
	/**
	 * Created on the first getInstance call and reused afterwards, so the Context from that first
	 * call is the one kept.
	 */
	private static EmoticonManager instance;

	private Context context;
	private ArrayList<String> emoticons;
	/**
	 * Width and height in pixels given to every emoticon drawable, from 24dp via Utils.dip2px.
	 */
	private int bounds;

	/**
	 * Replaced on each in-range getEmo call, as is span below.
	 */
	private Drawable drawable;
	private ImageSpan span;

	private EmoticonManager(Context context) {
		this.context = context;
		bounds = Utils.dip2px(context, 24);

		// List order is the lookup key: index i stands for resource emo_000 + i, so inserting or
		// reordering names shifts which image every later name shows.
		emoticons = new ArrayList<String>();
		emoticons.add("微笑");
		emoticons.add("撇嘴");
		emoticons.add("色");
		emoticons.add("发呆");
		emoticons.add("得意");
		emoticons.add("流泪");
		emoticons.add("害羞");
		emoticons.add("闭嘴");
		emoticons.add("睡");
		emoticons.add("大哭");
		emoticons.add("尴尬");
		emoticons.add("发怒");
		emoticons.add("调皮");
		emoticons.add("呲牙");
		emoticons.add("惊讶");
		emoticons.add("难过");
		emoticons.add("酷");
		emoticons.add("冷汗");
		emoticons.add("抓狂");
		emoticons.add("吐");
		emoticons.add("偷笑");
		emoticons.add("愉快");
		emoticons.add("白眼");
		emoticons.add("傲慢");
		emoticons.add("饥饿");
		emoticons.add("困");
		emoticons.add("惊恐");
		emoticons.add("流汗");
		emoticons.add("憨笑");
		emoticons.add("悠闲");
		emoticons.add("奋斗");
		emoticons.add("咒骂");
		emoticons.add("疑问");
		emoticons.add("嘘");
		emoticons.add("晕");
		emoticons.add("疯了");
		emoticons.add("衰");
		emoticons.add("骷髅");
		emoticons.add("敲打");
		emoticons.add("再见");
		emoticons.add("擦汗");
		emoticons.add("抠鼻");
		emoticons.add("鼓掌");
		emoticons.add("糗大了");
		emoticons.add("坏笑");
		emoticons.add("左哼哼");
		emoticons.add("右哼哼");
		emoticons.add("哈欠");
		emoticons.add("鄙视");
		emoticons.add("委屈");
		emoticons.add("快哭了");
		emoticons.add("阴险");
		emoticons.add("亲亲");
		emoticons.add("吓");
		emoticons.add("可怜");
		emoticons.add("菜刀");
		emoticons.add("西瓜");
		emoticons.add("啤酒");
		emoticons.add("篮球");
		emoticons.add("乒乓");
		emoticons.add("咖啡");
		emoticons.add("饭");
		emoticons.add("猪头");
		emoticons.add("玫瑰");
		emoticons.add("凋谢");
		emoticons.add("嘴唇");
		emoticons.add("爱心");
		emoticons.add("心碎");
		emoticons.add("蛋糕");
		emoticons.add("闪电");
		emoticons.add("炸弹");
		emoticons.add("刀");
		emoticons.add("足球");
		emoticons.add("瓢虫");
		emoticons.add("便便");
		emoticons.add("月亮");
		emoticons.add("太阳");
		emoticons.add("礼物");
		emoticons.add("拥抱");
		emoticons.add("强");
		emoticons.add("弱");
		emoticons.add("握手");
		emoticons.add("胜利");
		emoticons.add("抱拳");
		emoticons.add("勾引");
		emoticons.add("拳头");
		emoticons.add("差劲");
		emoticons.add("爱你");
		emoticons.add("NO");
		emoticons.add("OK");
	}

	/**
	 * Once the instance exists, the context argument of later calls is ignored.
	 */
	public static EmoticonManager getInstance(Context context) {
		if (instance == null) {
			instance = new EmoticonManager(context);
		}
		return instance;
	}

	/**
	 * 指定resourceID获取emo表情
	 */
	public CharSequence getEmo(int drawableId) {
		// Out-of-range IDs get this empty string, not null.
		CharSequence msg = "";
		// 表情资源ID是连续的，与emoticons列表顺序一致
		if (drawableId >= R.drawable.emo_000
				&& drawableId <= R.drawable.emo_089) {
			// Example: drawableId equal to emo_000 + 2 gives index 2 and text "[色]"; the span
			// below covers its whole length, so the image is drawn in place of the bracketed text.
			SpannableStringBuilder sb = new SpannableStringBuilder("["
					+ emoticons.get(drawableId - R.drawable.emo_000) + "]");
			msg = sb;
			this.drawable = context.getResources().getDrawable(drawableId);
			this.drawable.setBounds(0, 0, bounds, bounds);
			span = new ImageSpan(this.drawable);
			// EXCLUSIVE_EXCLUSIVE keeps text inserted right at either edge from being pulled into
			// the image span.
			sb.setSpan(span, 0, sb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return msg;
	}

	/**
	 * Returns the list held by this instance, so a caller that modifies it changes lookups in both
	 * getEmo and convertMsg.
	 */
	public ArrayList<String> getEmoticons() {
		return emoticons;
	}

	/**
	 * 转换表情，根据方括号来区分表情
	 */
	public CharSequence convertMsg(String msg) {
		 	// Null or whitespace-only input returns an empty string; otherwise the result is a
		 	// spannable copy of msg, even when no name matches.
		 	CharSequence msgChar = "";
	        if (msg != null && msg.trim().length()>0) {
	            // The lazy .*? stops at the first closing bracket, so "[微笑][OK]" yields two
	            // matches rather than one spanning both.
	            String regex="\\[(.*?)\\]";//正则表达式  
	            Pattern p=Pattern.compile(regex);   
	            Resources rs = context.getResources();
	            Matcher m=p.matcher(msg);
	            SpannableStringBuilder sbr = new SpannableStringBuilder(msg);
	            msgChar = sbr;
	            while (m.find()) {
	            	String group = m.group();
	            	try {
	            		// A match begins with [ and ends with ], so this keeps the text between
	            		// them. Example: "[OK]" gives "OK", which sits at list index 89 and maps
	            		// to emo_000 + 89.
	            		group = group.substring(group.indexOf("[") + 1, group.lastIndexOf("]"));
	            		int index = emoticons.indexOf(group);
	                    // Unknown names such as "[abc]" stay as plain text.
	                    if (index >= 0) {
		                	Drawable d = rs.getDrawable(index + R.drawable.emo_000);
		                    d.setBounds(0, 0, bounds, bounds);
		                	ImageSpan sp = new ImageSpan(d);
		                    sbr.setSpan(sp, m.start(),m.end(),SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	            	} catch (Exception e) {
	            		// On any exception the remaining matches are skipped, and the text is
	            		// returned with the spans set so far.
	            		return msgChar;
	            	}
	            }
	        }
	        return msgChar;
	    }
}
