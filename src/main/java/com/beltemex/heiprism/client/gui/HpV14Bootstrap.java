/*
 * Runs a one-time config setup from init(), which finds the game directory through the Fabric
 * loader or falls back to the working directory, then creates the config folder. On every call it
 * first runs the two legacy migrations, and only then reads a marker properties file whose flag
 * gates the first-run shader default. That default either records an existing Iris config as
 * preserved or tries to switch Iris shaders off. All property files are written through
 * storeAtomic, and every failure is logged and swallowed.
 */
package com.beltemex.heiprism.client.gui;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

/** Applies config migrations and the one-time first-run shader default. */
final class HpV14Bootstrap{
  /**
   * File name, under the config directory, of the marker whose shaderDefaultInitialized key
   * records that the first-run default has been handled.
   */
  private static final String MARKER="hei-prism-first-run.properties";
  private HpV14Bootstrap(){}

  /**
   * The migrations run before the marker is read, so they are not gated by the first-run flag. Any
   * throwable is caught and logged, and a failure in logging is also ignored, so init never
   * throws.
   */
  static void init(){
    try{
      Path cfg=gameDir().resolve("config");
      Files.createDirectories(cfg);
      migrateLegacyEnginePreference(cfg);
      migrateLegacyBackendPreference();
      Path marker=cfg.resolve(MARKER);
      Properties p=load(marker);
      // A missing or non-"true" value parses as false, so the default step runs again until the
      // flag is written.
      if(Boolean.parseBoolean(p.getProperty("shaderDefaultInitialized","false")))return;

      // Do not touch an existing Iris setup. Preserve it even if shaders are off.
      if(Files.isRegularFile(cfg.resolve("iris.properties"))){
        // An existing iris.properties counts as handled: the flag is set without calling any Iris
        // method.
        p.setProperty("shaderDefaultInitialized","true");
        p.setProperty("defaultShaders","preserved-existing-iris-config");
        storeAtomic(marker,p,"Hei Prism first-run state");
        return;
      }

      // No Iris config yet: turn shaders off and record that this first-run default was applied.
      if(disableIrisShaders()){
        // Reached only when disableIrisShaders returned true; on false nothing is written, so the
        // next init tries again.
        p.setProperty("shaderDefaultInitialized","true");
        p.setProperty("defaultShaders","off");
        storeAtomic(marker,p,"Hei Prism first-run state");
      }
    }catch(Throwable ex){try{HpLog.warn("inicializar migração do Hei Prism",ex);}catch(Throwable ignored){}}
  }

  /**
   * Keeps the engine value when it trims to iris or optifine in any case. For example, " OptiFine
   * " is left untouched, while a missing, blank or "sodium" value is rewritten to "Iris". Other
   * keys in the file are kept.
   */
  private static void migrateLegacyEnginePreference(Path cfg){
    Path file=cfg.resolve("hei-prism-shaders.properties");
    try{
      Properties p=load(file);
      String old=p.getProperty("engine","").trim();
      boolean known=old.equalsIgnoreCase("iris")||old.equalsIgnoreCase("optifine");
      if(known)return;
      p.setProperty("engine","Iris");
      storeAtomic(file,p,"Hei Prism shader engine");
    }catch(Throwable ex){try{HpLog.warn("migrar preferência antiga de shader",ex);}catch(Throwable ignored){}}
  }

  /**
   * Acts only when the preferred backend name contains VULKAN in any case and
   * ShaderBridge.vitrailInstalledRaw() is false. It tries OPENGL and then DEFAULT, and saves only
   * if one of them was set.
   */
  private static void migrateLegacyBackendPreference(){
    try{
      String backend=OptionBridge.enumName("preferredGraphicsBackend","DEFAULT");
      if(backend==null||!backend.toUpperCase(Locale.ROOT).contains("VULKAN"))return;
      if(!ShaderBridge.vitrailInstalledRaw()){
        boolean ok=OptionBridge.setEnum("preferredGraphicsBackend","OPENGL");
        if(!ok)ok=OptionBridge.setEnum("preferredGraphicsBackend","DEFAULT");
        if(ok)OptionBridge.save();
      }
    }catch(Throwable ex){try{HpLog.warn("migrar backend antigo do Hei Prism",ex);}catch(Throwable ignored){}}
  }

  private static Properties load(Path file)throws Exception{
    Properties p=new Properties();
    // A missing file, or a path that is not a regular file, yields empty Properties, so callers
    // read their defaults.
    if(Files.isRegularFile(file))try(InputStream in=Files.newInputStream(file)){p.load(in);}
    return p;
  }

  /**
   * Writes to a sibling ".tmp" file and then moves it over the target, preferring an atomic move
   * and falling back to a plain replace. The finally block removes a temp file left behind by a
   * failed write or move.
   */
  private static void storeAtomic(Path file,Properties p,String comment)throws Exception{
    Files.createDirectories(file.getParent());
    Path tmp=file.resolveSibling(file.getFileName().toString()+".tmp");
    try{
      try(OutputStream out=Files.newOutputStream(tmp)){p.store(out,comment);}
      try{Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}
      catch(AtomicMoveNotSupportedException ex){Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);}
    }finally{Files.deleteIfExists(tmp);}
  }

  /**
   * Returns true only when a call to turn shaders off completed without throwing. The public API
   * is tried first. The fallback scans the public methods of the internal config and invokes the
   * first one-boolean method named setShadersEnabled or setShadersEnabledAndApply.
   */
  private static boolean disableIrisShaders(){
    // Preferred route: the public Iris API.
    try{
      Class<?> api=Class.forName("net.irisshaders.iris.api.v0.IrisApi");
      Object instance=api.getMethod("getInstance").invoke(null);
      Object config=instance.getClass().getMethod("getConfig").invoke(instance);
      config.getClass().getMethod("setShadersEnabledAndApply",boolean.class).invoke(config,false);
      return true;
    }catch(Throwable ignored){}

    // Fallback through the internal Iris config via reflection.
    try{
      Class<?> iris=Class.forName("net.irisshaders.iris.Iris");
      Object config=iris.getMethod("getIrisConfig").invoke(null);
      if(config==null)return false;
      for(Method m:config.getClass().getMethods()){
        String name=m.getName();
        if((name.equals("setShadersEnabled")||name.equals("setShadersEnabledAndApply"))&&m.getParameterCount()==1&&m.getParameterTypes()[0]==boolean.class){
          m.invoke(config,false);
          // Only setShadersEnabled is followed by an explicit save; a failed save is ignored and
          // the method still reports success.
          if(name.equals("setShadersEnabled")){
            try{config.getClass().getMethod("save").invoke(config);}catch(Throwable ignored){}
          }
          return true;
        }
      }
    }catch(Throwable ignored){}
    return false;
  }

  /**
   * Uses getGameDir only when it returns a Path. Otherwise it uses the absolute, normalized
   * user.dir, or "." when that property is unset.
   */
  private static Path gameDir(){
    try{
      Class<?> loader=Class.forName("net.fabricmc.loader.api.FabricLoader");
      Object inst=loader.getMethod("getInstance").invoke(null);
      Object dir=loader.getMethod("getGameDir").invoke(inst);
      if(dir instanceof Path p)return p;
    }catch(Throwable ignored){}
    return Path.of(System.getProperty("user.dir",".")).toAbsolutePath().normalize();
  }
}
