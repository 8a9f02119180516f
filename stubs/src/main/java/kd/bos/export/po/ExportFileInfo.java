/* Stand-in for the platform's export file info: the URL of an exported file. */
package kd.bos.export.po;

public class ExportFileInfo {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
