/*
 * Holds a consumer as three serializable parts (its own fields, its state and its brand) and turns
 * them into a column map, a server JSON string, or a Parcel. toMap feeds both the database table's
 * columns and createJson, so adding or renaming a key there changes both the table schema and the
 * JSON that is sent. For the Parcel form, the three parts are serialized as one array, and CREATOR
 * reads them back by position.
 */
package com.selderel.y3distribution_sd.entities.consumer;

import android.os.Parcel;
import android.os.Parcelable;

import com.androidquery.AQuery;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A consumer with its state and brand. Text fields start as "".
 */
public class Consumer implements Parcelable {

    private ConsumerData consumer = new ConsumerData();
    private State state = new State();
    private Brand brand = new Brand();

    public ConsumerData getConsumer() {
        return consumer;
    }

    public State getState() {
        return state;
    }

    public Brand getBrand() {
        return brand;
    }

    /** The consumer's fields by column name, with the state's id from getState(). */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps insertion order, which is also the column order of the table the
        // database helper builds from these keys.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", consumer.id);
        map.put("first_name", consumer.first_name);
        map.put("last_name", consumer.last_name);
        map.put("email", consumer.email);
        map.put("phone", consumer.phone);
        map.put("address", consumer.address);
        map.put("quantity", consumer.quantity);
        // state_id is taken from the State part, while brand_id is taken from ConsumerData;
        // ConsumerData's own state_id and the Brand's id are not read here.
        map.put("state_id", state.id);
        map.put("brand_id", consumer.brand_id);
        map.put("comment", consumer.comment);
        map.put("latitude", consumer.latitude);
        map.put("longitude", consumer.longitude);
        map.put("description", consumer.description);
        map.put("view_details", consumer.view_details);
        map.put("image_path", consumer.image_path);
        return map;
    }

    /** The consumer as the JSON the server takes; the photo goes apart. isNew goes unused. */
    public String createJson(AQuery aq, boolean isNew) {
        // Each call builds a new map, so removing a key here leaves other callers of toMap
        // unaffected.
        Map<String, Object> map = toMap();
        map.remove("image_path");
        // JSONObject writes view_details as a JSON boolean and every other value as a JSON string.
        return new JSONObject(map).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The consumer's parts go into a Parcel through Java serialization. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order consumer, state, brand must match the indexes 0 to 2 that CREATOR reads;
        // changing only one side breaks its casts.
        dest.writeSerializable(new Serializable[]{consumer, state, brand});
    }

    public static final Creator<Consumer> CREATOR = new Creator<Consumer>() {
        @Override
        public Consumer createFromParcel(Parcel source) {
            // The cast throws ClassCastException if the Parcel holds anything other than the array
            // written by writeToParcel.
            Serializable[] parts = (Serializable[]) source.readSerializable();
            // The new Consumer's default parts are replaced right away by the ones read from the
            // Parcel.
            Consumer c = new Consumer();
            c.consumer = (ConsumerData) parts[0];
            c.state = (State) parts[1];
            c.brand = (Brand) parts[2];
            return c;
        }

        @Override
        public Consumer[] newArray(int size) {
            return new Consumer[size];
        }
    };

    /** The consumer's own fields. */
    public static class ConsumerData implements Serializable {
        /**
         * Every text field starts as "" rather than null, so toMap on a new Consumer yields empty
         * strings and String.valueOf never stores "null".
         */
        private String id = "";
        private String first_name = "";
        private String last_name = "";
        private String email = "";
        private String phone = "";
        private String address = "";
        private String quantity = "";
        private String state_id = "";
        private String brand_id = "";
        private String comment = "";
        private String latitude = "";
        private String longitude = "";
        private String description = "";
        /**
         * This is the only field that is not text; it defaults to false.
         */
        private boolean view_details;
        private String image_path = "";

        public String getId() { return id; }

        public void setId(String id) { this.id = id; }

        public String getFirst_name() { return first_name; }

        public void setFirst_name(String first_name) { this.first_name = first_name; }

        public String getLast_name() { return last_name; }

        public void setLast_name(String last_name) { this.last_name = last_name; }

        public String getEmail() { return email; }

        public void setEmail(String email) { this.email = email; }

        public String getPhone() { return phone; }

        public void setPhone(String phone) { this.phone = phone; }

        public String getAddress() { return address; }

        public void setAddress(String address) { this.address = address; }

        public String getQuantity() { return quantity; }

        public void setQuantity(String quantity) { this.quantity = quantity; }

        public String getState_id() { return state_id; }

        public void setBrand_id(String brand_id) { this.brand_id = brand_id; }

        public String getComment() { return comment; }

        public void setComment(String comment) { this.comment = comment; }

        public String getLatitude() { return latitude; }

        public void setLatitude(String latitude) { this.latitude = latitude; }

        public String getLongitude() { return longitude; }

        public void setLongitude(String longitude) { this.longitude = longitude; }

        public String getDescription() { return description; }

        public void setDescription(String description) { this.description = description; }

        public boolean getView_details() { return view_details; }

        public void setView_details(boolean view_details) { this.view_details = view_details; }

        public String getImage_path() { return image_path; }

        public void setImage_path(String image_path) { this.image_path = image_path; }
    }


    /**
     * The id is what toMap writes as state_id; the state is the display name.
     */
    public static class State implements Serializable {
        private String id = "";
        private String state = "";

        public String getId() { return id; }

        public void setId(String id) { this.id = id; }

        public String getState() { return state; }

        public void setState(String state) { this.state = state; }
    }


    /**
     * Holds a brand id and name; toMap reads neither of them.
     */
    public static class Brand implements Serializable {
        private String id = "";
        private String brand = "";

        public String getId() { return id; }

        public void setId(String id) { this.id = id; }

        public void setBrand(String brand) { this.brand = brand; }
    }
}
