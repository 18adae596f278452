/*
 * Draws the shader tab as five rows and maps left clicks on them to actions, reaching into the
 * screen, its rows helper, the layout and the click event only by reflection on member names. Both
 * draw and handleClick rebuild the rows for the SHADERS constant of the screen's nested Tab enum,
 * so row indices 0 to 4 must match between them. Any failure silently stops drawing or makes
 * handleClick return false.
 */
package com.beltemex.heiprism.client.gui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class HpV14ShaderUiLegacy{
  private HpV14ShaderUiLegacy(){}

  static void draw(Object screen,Object context,Object layout){
    try{
      invoke(screen,"sectionTitle",context,layout,"SOMBREADORES","Selecione um shaderpack. O Hei Prism escolhe a compatibilidade automaticamente.");
      // The screen's runtime class must declare a nested enum Tab with a SHADERS constant;
      // otherwise the exception ends drawing.
      Object shaders=enumConstant(screen.getClass().getName()+"$Tab","SHADERS");
      Object rows=invoke(screen,"rows",layout,shaders);
      // The casts require rows' x, width and rowHeight methods to return int values.
      int x=(Integer)invoke(rows,"x"),w=(Integer)invoke(rows,"width"),h=(Integer)invoke(rows,"rowHeight");
      String backend=backend(screen);
      invoke(screen,"toggleRow",context,x,y(rows,0),w,h,"Shaders",ShaderBridge.shadersEnabled());
      invoke(screen,"dropRow",context,x,y(rows,1),w,h,"Shaderpack",HpV14Names.clean(ShaderBridge.currentPackName(backend)));
      invoke(screen,"valueRow",context,x,y(rows,2),w,h,"Configurações do shader",HpShaderSettingsRouter.settingsLabel(backend));
      invoke(screen,"actionRow",context,x,y(rows,3),w,h,"Recarregar shaderpacks ("+ShaderBridge.packCount()+")");
      invoke(screen,"actionRow",context,x,y(rows,4),w,h,"Abrir pasta shaderpacks");
    }catch(Throwable ignored){}
  }

  static boolean handleClick(Object screen,Object event){
    try{
      Object tab=field(screen,"tab");
      // Only the SHADERS tab and button 0 are handled; anything else returns false.
      if(tab==null||!"SHADERS".equals(String.valueOf(tab)))return false;
      if(((Number)invoke(event,"button")).intValue()!=0)return false;
      double mx=((Number)invoke(event,"x")).doubleValue();
      double my=((Number)invoke(event,"y")).doubleValue();
      Object layout=invoke(screen,"layout");
      Object shadersTab=enumConstant(screen.getClass().getName()+"$Tab","SHADERS");
      Object rows=invoke(screen,"rows",layout,shadersTab);
      String backend=backend(screen);
      // Flips the current state, then toasts either the success text or
      // ShaderBridge.lastErrorMessage(), and rebuilds the widgets.
      if(contains(rows,0,mx,my)){boolean now=!ShaderBridge.shadersEnabled();toast(screen,ShaderBridge.setShadersEnabled(now)?(now?"Shaders ativados.":"Shaders desativados."):ShaderBridge.lastErrorMessage());invoke(screen,"rebuildWidgets");return true;}
      // Pack ids and cleaned labels are passed as parallel arrays to the dropdown, anchored to row
      // 1 under the key "shaderpack". A null or empty id list only shows a toast.
      if(contains(rows,1,mx,my)){String[] ids=ShaderBridge.packs(false),labels=HpV14Names.cleanArray(ShaderBridge.packLabels(false));if(ids==null||ids.length==0){toast(screen,"Nenhum shaderpack válido encontrado.");return true;}invoke(screen,"openDropdown",((Number)invoke(rows,"x")).intValue(),y(rows,1),((Number)invoke(rows,"width")).intValue(),((Number)invoke(rows,"rowHeight")).intValue(),"shaderpack",ids,labels);return true;}
      if(contains(rows,2,mx,my)){HpShaderSettingsRouter.open(screen,backend);return true;}
      if(contains(rows,3,mx,my)){toast(screen,"Shaderpacks recarregados: "+ShaderBridge.refreshPackList()+".");invoke(screen,"rebuildWidgets");return true;}
      if(contains(rows,4,mx,my)){String r=ShaderBridge.openFolder();toast(screen,r==null||r.isBlank()?"Pasta shaderpacks aberta.":r);return true;}
      // Clicks on rows 5 to 7 are consumed without any action.
      for(int i=5;i<=7;i++)if(contains(rows,i,mx,my))return true;
    }catch(Throwable ignored){}
    return false;
  }

  /**
   * Falls back to "OPENGL" when state or its backend field is null or cannot be read.
   */
  private static String backend(Object screen){try{Object state=field(screen,"state");Object b=field(state,"backend");return b==null?"OPENGL":b.toString();}catch(Throwable ignored){return "OPENGL";}}
  private static int y(Object rows,int idx)throws Exception{return ((Number)invoke(rows,"y",idx)).intValue();}
  private static boolean contains(Object rows,int idx,double x,double y)throws Exception{Object r=invoke(rows,"contains",idx,x,y);return Boolean.TRUE.equals(r);}
  private static void toast(Object screen,String message){try{invoke(screen,"toast",message);}catch(Throwable ignored){}}
  /**
   * The raw Class cast lets Enum.valueOf take a class loaded by name; it throws when the constant
   * is missing.
   */
  private static Object enumConstant(String cls,String name)throws Exception{return Enum.valueOf((Class)Class.forName(cls),name);}

  /**
   * Walks from the runtime class up through its superclasses so private fields are reachable. A
   * null target returns null; a field absent from the whole chain throws.
   */
  private static Object field(Object target,String name)throws Exception{
    if(target==null)return null;
    Class<?> cls=target.getClass();
    while(cls!=null){
      try{Field f=cls.getDeclaredField(name);f.setAccessible(true);return f.get(target);}catch(NoSuchFieldException ignored){cls=cls.getSuperclass();}
    }
    throw new NoSuchFieldException(name);
  }

  /**
   * Takes the first declared method with a matching name, arity and compatible arguments,
   * searching the subclass before its superclasses. Varargs let callers pass no arguments, as in
   * invoke(screen,"layout").
   */
  private static Object invoke(Object target,String name,Object...args)throws Exception{
    Class<?> cls=target.getClass();
    Method found=null;
    while(cls!=null&&found==null){
      for(Method m:cls.getDeclaredMethods()){
        if(!m.getName().equals(name)||m.getParameterCount()!=args.length)continue;
        Class<?>[] pt=m.getParameterTypes();
        if(compatible(pt,args)){found=m;break;}
      }
      cls=cls.getSuperclass();
    }
    if(found==null)throw new NoSuchMethodException(name);
    found.setAccessible(true);
    return found.invoke(target,args);
  }

  private static boolean compatible(Class<?>[] pt,Object[] args){
    // Primitive parameter types are boxed so that an Integer argument matches an int parameter.
    // Null arguments are accepted for any parameter.
    for(int i=0;i<pt.length;i++)if(args[i]!=null&&!box(pt[i]).isInstance(args[i]))return false;
    return true;
  }
  private static Class<?> box(Class<?> c){if(!c.isPrimitive())return c;if(c==int.class)return Integer.class;if(c==long.class)return Long.class;if(c==boolean.class)return Boolean.class;if(c==double.class)return Double.class;if(c==float.class)return Float.class;if(c==short.class)return Short.class;if(c==byte.class)return Byte.class;if(c==char.class)return Character.class;return c;}
}
