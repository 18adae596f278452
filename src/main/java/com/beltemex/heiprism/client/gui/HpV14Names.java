/*
 * Tidies names for display only: trims the text, unwraps Optional[...] wrappers, removes
 * "(optional)" and "[opcional]" style tags in any case, collapses runs of spaces, and returns
 * "Nenhum" for Optional.empty or empty results. Null passes through as null.
 */
package com.beltemex.heiprism.client.gui;

/** Presentation-only cleanup for displayed names. */
public final class HpV14Names{
  private HpV14Names(){}

  public static String clean(String s){
    if(s==null)return null;
    String v=s.trim();
    // At most four layers are unwrapped. For example, "Optional[Optional[ Pack ]]" becomes "Pack".
    for(int i=0;i<4;i++){
      if(v.equalsIgnoreCase("Optional.empty"))return "Nenhum";
      if(v.regionMatches(true,0,"Optional[",0,9)&&v.endsWith("]"))v=v.substring(9,v.length()-1).trim();
      else break;
    }
    v=v.replaceAll("(?i)\\s*\\((?:optional|opcional)\\)\\s*"," ");
    v=v.replaceAll("(?i)\\s*\\[(?:optional|opcional)\\]\\s*"," ");
    v=v.replaceAll("\\s{2,}"," ").trim();
    return v.isEmpty()?"Nenhum":v;
  }

  public static String[] cleanArray(String[] arr){
    if(arr==null)return null;
    String[] out=arr.clone();
    for(int i=0;i<out.length;i++)out[i]=clean(out[i]);
    return out;
  }
}
