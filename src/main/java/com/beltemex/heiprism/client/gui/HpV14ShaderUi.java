/*
 * Sits in front of the shader-tab code: draw delegates directly, while handleClick declines clicks
 * when a dropdown is open or the click lands in the header band, and otherwise delegates. The
 * checks read private fields and methods through reflection, walking up from the runtime class,
 * and treat any failure as "not blocked".
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Entry point for the shader tab of the settings screen. */
final class HpV14ShaderUi{
  private HpV14ShaderUi(){}

  static void draw(Object screen,Object context,Object layout){
    HpV14ShaderUiLegacy.draw(screen,context,layout);
  }

  static boolean handleClick(Object screen,Object event){
    // Returning false leaves these clicks unconsumed by the shader tab.
    if(hasOpenDropdown(screen))return false;
    if(isHeaderClick(screen,event))return false;
    return HpV14ShaderUiLegacy.handleClick(screen,event);
  }

  /**
   * A non-null dropdownTarget field anywhere in the class chain means a dropdown is open. A
   * missing field, a null screen or any reflection failure counts as closed.
   */
  private static boolean hasOpenDropdown(Object screen){
    try{
      if(screen==null)return false;
      Class<?> cls=screen.getClass();
      while(cls!=null){
        try{
          Field f=cls.getDeclaredField("dropdownTarget");
          f.setAccessible(true);
          return f.get(screen)!=null;
        }catch(NoSuchFieldException ignored){cls=cls.getSuperclass();}
      }
    }catch(Throwable ignored){}
    return false;
  }

  /**
   * The mouse y comes from the event's y() and the band height from layout's margin() and
   * headerH(). A non-numeric value or any reflection failure means the click is not a header
   * click.
   */
  private static boolean isHeaderClick(Object screen,Object event){
    try{
      Object y=invokeNoArgs(event,"y");
      if(!(y instanceof Number))return false;
      double mouseY=((Number)y).doubleValue();
      Object layout=invokeNoArgs(screen,"layout");
      if(layout==null)return false;
      Object mObj=invokeNoArgs(layout,"margin");
      Object headerHObj=invokeNoArgs(layout,"headerH");
      if(!(mObj instanceof Number)||!(headerHObj instanceof Number))return false;
      // For example, margin=8 and headerH=20 give headerBottom=31, so clicks at y 0 to 31 count as
      // header clicks.
      int headerBottom=((Number)mObj).intValue()+((Number)headerHObj).intValue()+3;
      return mouseY>=0&&mouseY<=headerBottom;
    }catch(Throwable ignored){}
    return false;
  }

  /**
   * Declared methods are searched from the concrete class upward, so private no-argument methods
   * are found too. A null target returns null, which fails the callers' instanceof checks.
   */
  private static Object invokeNoArgs(Object target,String name)throws Exception{
    if(target==null)return null;
    Class<?> cls=target.getClass();
    while(cls!=null){
      try{
        Method m=cls.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
      }catch(NoSuchMethodException ignored){cls=cls.getSuperclass();}
    }
    throw new NoSuchMethodException(name);
  }
}
