package com.mirorix.app.bird;

/**
 * What the game page asks of the app (through the WebView's JavaScript interface, so off the UI thread).
 */
public interface BirdCallback {

    public void snsReg();

    public void snsLogin();

    public void snsPay(String order, double price, long gold);

    public void snsVersion();

    public void snsNotify(String title, String text);

    public void snsFeed(String cover, String title, String content, String url, String type, String info, String tijiao);

    public void snsUpload(String path, String cover, String from);

    public void snsDownload(String url);

    public void snsExit();

    public void snsLogout();

    public void snsHome();

    public void snsReload();

    public void snsPrefecture();
}
