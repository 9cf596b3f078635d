/*
 * Finds the text between <tag> and </tag> with a lazy regex, returning the content of the last
 * match, or null if there is none.
 */
package com.talletia.zdm.download.config;

import com.talletia.zdm.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagExtractor {
    public static String extractTag(String tag, String text){
        String matchTag = null;
        // Since . excludes line breaks, a value spanning lines is not found; "<a>1</a><a>2</a>"
        // yields "2".
        String regex = "<"+tag+">.*?</"+tag+">";
        Pattern p=Pattern.compile(regex);
        Matcher m=p.matcher(text);
        while(m.find()){
            LogUtil.logDebug("find tag" + m.group() + ",m.start()=" + m.start() + ",m.end()=" + m.end());
            matchTag = m.group().replace("<"+tag+">","").replace("</"+tag+">","");
        }
        return matchTag;
    }
}
