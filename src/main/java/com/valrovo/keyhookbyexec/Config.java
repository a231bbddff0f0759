/*
 * Holds every user setting as public fields and is the type Gson reads from and writes to the JSON
 * config file. Because it has a no-argument constructor, Gson runs it first, so any field missing
 * from the file keeps the default set here or in its initializer.
 */
package com.valrovo.keyhookbyexec;

public class Config {

    public boolean launcherMode;
    public boolean khServiceAutoStart;
    public boolean hookOk;
    public boolean hookMode;
    public boolean hookHome;
    public boolean hookPower;
    public String hookToStart;
    public String hookToStartlong;
    public  boolean auto360=false;
    public  int auto360Speed=12;
    public  boolean start360Onetime=false;

    public boolean autoAp=false;
    public String app1="com.tencent.qqmusiccar";
    public String app2="com.autonavi.amapauto";
    public String app3="com.tencent.qqlive.audiobox";
    public String app4="com.neusoft.avm";
    public String app5="allapps";

    public boolean widget1=true;
    public boolean widget2=true;
    public boolean widget3=true;
    public boolean widget4=true;
    public boolean widget5=false;

    public String limitNum;
    public boolean lc1;
    public boolean lc2;
    public boolean lc3;
    public boolean lc4;
    public boolean lc5;
    public boolean lc6;
    public boolean lc7;
    public boolean lc8;
    public boolean lc9;
    public boolean lc0;
    public boolean lc10;
    public boolean lc11;

    public String bg;

    /**
     * Defaults: launcher mode on, service autostart and all hook and lc flags off, and every
     * string empty rather than null.
     */
    public Config(){
        launcherMode=true;
        khServiceAutoStart=false;
        hookOk =false;
        hookMode=false;
        hookHome=false;
        hookPower=false;
        hookToStart="";
        hookToStartlong="";
        limitNum="";
        lc0=lc1=lc2=lc3=lc4=lc5=lc6=lc7=lc8=lc9=lc10=lc11=false;
        bg="";
    }
}
