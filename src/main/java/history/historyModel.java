/*
 * Holds one history entry as plain fields that MySQLiteHelper fills from a table row or reads when
 * inserting and updating. Title, subtitle and image start as empty strings and the date as null,
 * and the id stays 0 until setHistoryId is called, which the read methods of MySQLiteHelper do for
 * every row.
 */
package history;

public class  historyModel {
    private String historyTitle = "";
    private String historySubTitle = "";
    private String historyImage = "";
    private String historyDate = null;
    private Integer historyId = 0;

    public historyModel(){
        this.historyId = 0;
        this.historyTitle = "";
        this.historySubTitle = "";
        this.historyImage = "";
        this.historyDate = null;
    }

    /**
     * Leaves the id at 0; addHistory ignores it because SQLite assigns the id on insert.
     */
    public historyModel( String historyTitle, String historySubTitle, String historyImage,String historyDate){
        this.historyTitle = historyTitle;
        this.historySubTitle = historySubTitle;
        this.historyImage = historyImage;
        this.historyDate = historyDate;
    }

    @Override
    public String toString() {
        // The image value is left out of this text.
        return "History [id=" + historyId + ", historyTitle=" + historyTitle
                + ", historySubTitle=" + historySubTitle + ", historyDate="
                + historyDate + "]";
    }

    public void setHistoryTitle(String historyTitle) {
        this.historyTitle = historyTitle;
    }

    public void setHistorySubTitle(String historySubTitle) {
        this.historySubTitle= historySubTitle;
    }

    public void setHistoryImage(String historyImage) {
        this.historyImage= historyImage;
    }

    public void setHistoryId(Integer historyId) {
        this.historyId = historyId;
    }

    public void setHistoryDate(String historyDate){
        this.historyDate=historyDate;
    }

    public Integer getHistoryId(){
        return this.historyId;
    }

    public String getHistoryTitle(){
        return this.historyTitle;
    }
    public String getHistorySubTitle(){
        return this.historySubTitle;
    }
    public String getHistoryImage(){
        return this.historyImage;
    }
    public String getHistoryDate(){
        return this.historyDate;
    }
}
