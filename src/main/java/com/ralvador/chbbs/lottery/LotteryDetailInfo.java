/*
 * Holds, as a Serializable object, the data of one lottery: its name and id, five default texts,
 * five default image values and a list of prizes, each with a name, type, image, wheel image and
 * id. Values go in through setters and come out through matching getters with no checks or
 * conversion. The only logic is in how the prize list is replaced and shared.
 */
package com.ralvador.chbbs.lottery;

import java.io.Serializable;
import java.util.ArrayList;

public class LotteryDetailInfo implements Serializable {

    /**
     * A non-static inner class, so each instance needs an enclosing LotteryDetailInfo (created as
     * info.new PrizeItemInfo()) and keeps a reference to it; serializing a prize therefore also
     * writes that enclosing object.
     */
    public class PrizeItemInfo implements Serializable {
        private String name;
        private String type;
        private String img;
        private String imgOnWheel;
        private String id;

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setImage(String img) {
            this.img = img;
        }

        public void setImageOnWheel(String img) {
            this.imgOnWheel = img;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getImage() {
            return img;
        }

        public String getImageOnWheel() {
            return imgOnWheel;
        }

        public String getId() {
            return id;
        }
    }

    private String name;
    private String dText1;
    private String dText2;
    private String dText3;
    private String dText4;
    private String dText5;
    private String dImage1;
    private String dImage2;
    private String dImage3;
    private String dImage4;
    private String dImage5;
    private String id;

    /**
     * Created once and never reassigned, so getPrizeList never returns null; an object with no
     * prizes set has an empty list.
     */
    private ArrayList<PrizeItemInfo> prizeList = new ArrayList<PrizeItemInfo>();

    public void setName(String name) {
        this.name = name;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public void setDefaultText1(String text) {
        this.dText1 = text;
    }
    
    public void setDefaultText2(String text) {
        this.dText2 = text;
    }
    
    public void setDefaultText3(String text) {
        this.dText3 = text;
    }
    
    public void setDefaultText4(String text) {
        this.dText4 = text;
    }
    
    public void setDefaultText5(String text) {
        this.dText5 = text;
    }
    
    public void setDefaultImage1(String img) {
        this.dImage1 = img;
    }
    
    public void setDefaultImage2(String img) {
        this.dImage2 = img;
    }
    
    public void setDefaultImage3(String img) {
        this.dImage3 = img;
    }
    
    public void setDefaultImage4(String img) {
        this.dImage4 = img;
    }
    
    public void setDefaultImage5(String img) {
        this.dImage5 = img;
    }
    
    /**
     * Copies the caller's elements into the existing list rather than keeping the caller's list,
     * so later changes to that list do not reach this object. The list is cleared before addAll,
     * so a null argument first empties it and then throws NullPointerException, and passing the
     * list from getPrizeList leaves it empty.
     */
    public void setPrizeList(ArrayList<PrizeItemInfo> list) {
        prizeList.clear();
        prizeList.addAll(list);
    }
    
    public String getDefaultText1() {
        return dText1;
    }
    
    public String getDefaultText2() {
        return dText2;
    }
    
    public String getDefaultText3() {
        return dText3;
    }
    
    public String getDefaultText4() {
        return dText4;
    }
    
    public String getDefaultText5() {
        return dText5;
    }
    
    public String getDefaultImage1() {
        return this.dImage1;
    }
    
    public String getDefaultImage2() {
        return this.dImage2;
    }
    
    public String getDefaultImage3() {
        return this.dImage3;
    }
    
    public String getDefaultImage4() {
        return this.dImage4;
    }
    
    public String getDefaultImage5() {
        return this.dImage5;
    }
    
    public String getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the internal list itself, so adding or removing through it changes this object.
     */
    public ArrayList<PrizeItemInfo> getPrizeList() {
        return prizeList;
    }
}
