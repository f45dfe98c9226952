/*
 * Holds one trial comment's id, text, author name, head logo, date and agree and disagree counts,
 * with a getter and setter per field and no other logic.
 */
package com.ralvador.chbbs.trial;

public class TrialCommentInfo {

    private int id;
    private String content;
    private String username;
    private String headlogo;
    /**
     * Kept as the string given; nothing parses or checks it.
     */
    private String dateline;
    /**
     * Both counts are stored as given; nothing keeps them non-negative, and they stay 0 until set.
     */
    private int agree;
    private int disagree;

    public void setContent(String content){
        this.content = content;
    }

    public String getContent(){
        return content;
    }

    public void setUserName(String name){
        this.username = name;
    }

    public String getUserName(){
        return username;
    }

    public void setHeadLogo(String url){
        this.headlogo = url;
    }

    public String getHeadLogo(){
        return headlogo;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return id;
    }

    public void setDateLine(String date){
        this.dateline = date;
    }

    public String getDateLine(){
        return dateline;
    }

    public void setAgree(int agree){
        this.agree = agree;
    }

    public int getAgree(){
        return agree;
    }

    public void setDisagree(int disagree){
        this.disagree = disagree;
    }

    public int getDisagree(){
        return disagree;
    }
}
