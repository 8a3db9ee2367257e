/*
 * Supplies HTML and JavaScript text for showing one image in a web view, scaled to fit its
 * container and centered. HTML_PHOTO_PREFIX embeds JS_IMG_SCALE and the elements it looks up by
 * id; callers put the image address between the prefix and HTML_PHOTO_SUFFIX, whose onload handler
 * runs scaleImg. JSUtils is a separate jQuery helper that scales an image against its nearest
 * .imgScale ancestor.
 */
package com.calrerel.android.util;

public class HTMLUtil {
	/**
	 * Needs jQuery on the page. imgScale fits an image that is larger than its container in either
	 * dimension to one side and pads the other; a smaller image is padded on both sides, then
	 * shown. A square container counts as portrait because refProfile is tested first. checkRatio
	 * and doPadding are hoisted declarations, so calling them above their definitions works.
	 * Example: container 300 wide by 200 high and image 600 by 300 give ratioOk = 1.5 > 2, false,
	 * so the width becomes 300 and top and bottom padding is (200 minus the new height)/2, clamped
	 * at zero.
	 */
	public static final String JSUtils =
		"<script>" +
		"\n" +
		"var JSUtils =(function() {" + "\n" +
		" \n" +
		"       return{\n" +
		" \n" +
		"           imgScale:function(elem){\n" +
		"               var j = jQuery(elem);\n" +
		"               var refH = j.closest('.imgScale').height();\n" +
		"               var refW = j.closest('.imgScale').width();\n" +
		"               var imgH = j.height();\n" +
		"               var imgW = j.width();\n" +
		"               var refProfile = refH >= refW? true: false;\n" +
		"               var refLandscape  = refW >= refH? true: false;\n" +
		"               var imgProfile = imgH > imgW? true: false;\n" +
		"               var imgLandscape = imgW > imgH? true: false;\n" +
		"               var imgSquare = imgW == imgH? true: false;\n" +
		"               var resize = imgH > refH || imgW > refW? true: false;\n" +
		"               var ratioOk = refW/refH > imgW/imgH? true: false;\n" +
		" \n" +
		"               if(resize){\n" +
		"                   if(refProfile){\n" +
		"                       if(imgProfile){\n" +
		"                           checkRatio()\n" +
		"                       }else if(imgLandscape || imgSquare){\n" +
		"                           j.width(refW);\n" +
		"                           doPadding('height');\n" +
		"                       }\n" +
		"                   }else if(refLandscape){\n" +
		"                       if(imgLandscape){\n" +
		"                           checkRatio()\n" +
		"                       }else if(imgProfile || imgSquare){\n" +
		"                           j.height(refH);\n" +
		"                           doPadding('width');\n" +
		"                       }\n" +
		"                   }\n" +
		"               }else{\n" +
		"                   doPadding('width');\n" +
		"                   doPadding('height');\n" +
		"               }\n" +
		" \n" +
		"               function checkRatio(){\n" +
		"                   if(ratioOk){\n" +
		"                       j.height(refH);\n" +
		"                       doPadding('width');\n" +
		"                   }else {\n" +
		"                       j.width(refW);\n" +
		"                       doPadding('height')\n" +
		"                   }\n" +
		" \n" +
		"               }\n" +
		" \n" +
		"               function doPadding(side){\n" +
		"                   var unit= 'px';\n" +
		"                   var pad =  0;\n" +
		" \n" +
		"                   if(side ==\"width\"){\n" +
		"                       pad = (refW - j.width())/2\n" +
		"                   }else if(side ==\"height\"){\n" +
		"                       pad = (refH - j.height())/2\n" +
		"                   }\n" +
		" \n" +
		"                   pad =  pad > 0? pad: 0;\n" +
		" \n" +
		"                   if(side == 'height'){\n" +
		"                       j.css('padding-top', pad+ unit )\n" +
		"                       j.css('padding-bottom', pad+ unit )\n" +
		"                   }else if(side == 'width'){\n" +
		"                       j.css('padding-left',pad+ unit)\n" +
		"                       j.css('padding-right',pad+ unit)\n" +
		"                   }\n" +
		"               }\n" +
		"               j.show();\n" +
		"           }\n" +
		"       }\n" +
		"  })()";

	/**
	 * scaleImg shrinks imgView to fit imgDiv while keeping its aspect ratio: a wider image is
	 * fitted to the width first, then to the height if still too tall, and the reverse otherwise.
	 * The new height is computed before the width is overwritten because the formula reads the old
	 * width. Example: div 320 by 480 and image 800 by 600 give height parseInt(600*320/800) = 240,
	 * width 320, and a top margin of floor((480-240)/2) = 120px. Smaller images keep their size
	 * but are still centered.
	 */
	public static final String JS_IMG_SCALE = 
			"<script type=\"text/javascript\">\n" +
            "function scaleImg() {\n" +
            "  var imgDiv=document.getElementById('imgDiv');" + 
            "  var w=imgDiv.offsetWidth;\n"+
            "  var h=imgDiv.offsetHeight;\n"+
            "  var img=document.getElementById('imgView');" +
            "  if(img.width > w || img.height > h) {\n"+
            "    if(img.width > img.height) {\n"+
            "      img.height = parseInt(img.height * w/img.width);\n"+
            "      img.width = w;\n"+
            "      if(img.height > h) {" +
            "        img.width = parseInt(img.width * h/img.height);" +
            "        img.height = h;" +
            "      }\n"+
            "    }\n"+
            "    else {\n"+
            "      img.width = parseInt(img.width * h/img.height);\n"+
            "      img.height = h;\n"+
            "      if(img.width > w) {" +
            "        img.height = parseInt(img.height * w/img.width);" +
            "        img.width = w;" +
            "      }\n"+
            "    }\n" +
            "  }\n" +
            "  document.getElementById('loadTxt').style.display = 'none';" +
            "  img.style.marginTop = \"\" + Math.floor((h-img.height)/2) + \"px\";\n" +
            "  img.style.visibility = \"visible\";\n" +
            "};\n" +
            "</script>";
	
	/**
	 * The prefix ends inside the src attribute, so the image address goes directly after it and
	 * must not contain a double quote, or the attribute closes early.
	 */
	public static final String HTML_PHOTO_PREFIX = 
			"<html><body style=\"margin: 0px; background-color: #000000;\">"        + 
            JS_IMG_SCALE                                                            +
            "<div id='loadTxt' style='color: #ffffff; font-size: 14pt;'>Loading...</div>" +
            "<div id='imgDiv' style=\"text-align: center; vertical-align: middle; width: 100%; height: 100%; overflow: hidden;\">" +
            "<center><img id=\"imgView\" src=\"";
	/**
	 * Closes the src attribute; the image starts hidden and onload calls scaleImg, which needs the
	 * ids defined in the prefix.
	 */
	public static final String HTML_PHOTO_SUFFIX = 
            "\" style=\"display: block; visibility: hidden;\" onload=\"scaleImg();\" /></center></div></body></html>";
}
