// Stand-in for the host platform's languages: the stand-in speaks one.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        // Always zh_CN in this stub, unlike the platform, where it returns the language of the
        // current request.
        return zh_CN;
    }
}
