/*
 * Holds one poll as a bag of mostly string fields, plus a nested Question list, Category and
 * Country objects and three string lists for answers. Each field has plain getters and setters.
 * State values such as expired, voted, stop and reported are kept as strings, and their is-named
 * getters return that raw text. writeToParcel and the Parcel constructor flatten and rebuild every
 * field in one fixed order, and CREATOR connects that constructor to Android's unmarshalling, so
 * both methods must stay in step whenever a field is added or moved.
 */
package com.lorravio.booleam.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Poll implements Parcelable {

    private String id_poll;
    private String poll;
    /**
     * Written with writeTypedList and rebuilt element by element through Question.CREATOR.
     */
    private List<Question> questions;
    private String name;
    private String owner;
    private String owner_name;
    private String owner_image;
    /**
     * date_published and published_date are separate fields with their own accessors and Parcel
     * slots; setting one leaves the other unchanged.
     */
    private String date_published;
    private String published_date;
    private String expired_date;
    private String expired;
    /**
     * expiredText is reachable through two accessor pairs, getExpiredText/setExpiredText and
     * getExpired_text/setExpired_text, which all read or write this same field.
     */
    private String expiredText;
    private String voted;
    private String published;
    /**
     * publish_id and publishId are distinct fields, each with its own accessors and its own
     * position in the Parcel.
     */
    private String publish_id;
    private String private_results;
    private String reported;
    private String question;
    private String id_question;
    private String block;
    private String url;
    private String status;
    private String response;
    private String image;
    private String stop;
    private String id_results;
    private String totalVotes;
    private String publishId;
    private String urlvideo;

    /**
     * These three lists are stored independently; nothing in this class keeps their sizes or
     * orders in step.
     */
    private List<String> answers;
    private List<String> answersId;
    private List<String> answersVotes;

    /**
     * Nested Parcelables: writeToParcel passes the same flags on to them, and the Parcel
     * constructor reads them back with the class loader of each type.
     */
    private Category category;
    private Country country;


    /**
     * Leaves every field null, including the lists, so getters return null until the matching
     * setter is called.
     */
    public Poll(){

    }

    public String getExpiredText() {
        return expiredText;
    }

    public void setExpiredText(String expiredText) {
        this.expiredText = expiredText;
    }

    public String getUrlvideo() {
        return urlvideo;
    }

    public void setUrlvideo(String urlvideo) {
        this.urlvideo = urlvideo;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public String getPublished_date() {
        return published_date;
    }

    public void setPublished_date(String published_date) {
        this.published_date = published_date;
    }

    public String getTotalVotes() {
        return totalVotes;
    }

    public void setTotalVotes(String totalVotes) {
        this.totalVotes = totalVotes;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getId_results() {
        return id_results;
    }

    public void setId_results(String id_results) {
        this.id_results = id_results;
    }

    public String getOwner_image() {
        return owner_image;
    }

    public void setOwner_image(String owner_image) {
        this.owner_image = owner_image;
    }

    /**
     * Returns the stored string as-is rather than a boolean, so callers must compare its text.
     */
    public String isReported() {
        return reported;
    }

    public void setReported(String reported) {
        this.reported = reported;
    }



    /**
     * Returns the stored list itself, so changes a caller makes to it show up in this poll.
     */
    public List<String> getAnswers() {
        return answers;
    }

    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    public List<String> getAnswersId() {
        return answersId;
    }

    public void setAnswersId(List<String> answersId) {
        this.answersId = answersId;
    }

    public List<String> getAnswersVotes() {
        return answersVotes;
    }

    public void setAnswersVotes(List<String> answersVotes) {
        this.answersVotes = answersVotes;
    }



    public String getName() {
        return name;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; each read must match the
     * written type at the same position. For example, questions is read third, after id_poll and
     * poll, because it is written third.
     */
    public Poll(Parcel in){
        id_poll = in.readString();
        poll = in.readString();
        // readTypedList fills a list it is given instead of returning one, so an empty list is
        // created first.
        questions = new ArrayList<Question>();
        in.readTypedList(questions, Question.CREATOR);
        owner = in.readString();
        date_published = in.readString();
        expired_date = in.readString();
        expired = in.readString();
        expiredText = in.readString();
        voted = in.readString();
        published = in.readString();
        publish_id = in.readString();
        url = in.readString();
        stop = in.readString();
        status = in.readString();
        response = in.readString();
        image = in.readString();
        private_results = in.readString();
        // Passing Category's class loader lets the Parcel locate the class it recorded when
        // writing the object.
        category = in.readParcelable(Category.class.getClassLoader());
        country = in.readParcelable(Country.class.getClassLoader());
        reported = in.readString();
        question = in.readString();
        id_question = in.readString();
        block = in.readString();
        name = in.readString();
        owner_name = in.readString();
        published_date = in.readString();
        totalVotes = in.readString();
        id_results = in.readString();
        owner_image = in.readString();
        // Each call returns a fresh list built from the written strings, in the same order as the
        // three writeStringList calls.
        answers = in.createStringArrayList();
        answersId = in.createStringArrayList();
        answersVotes = in.createStringArrayList();
        urlvideo = in.readString();
        publishId = in.readString();
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPoll() {
        return poll;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Like the other is-named getters here, this returns the raw string.
     */
    public String isExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getPublished() {
        return published;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getId_question() {
        return id_question;
    }

    public void setId_question(String id_question) {
        this.id_question = id_question;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getBlock() {
        return block;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String isStop() {
        return stop;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getId_poll() {
        return id_poll;
    }

    public void setId_poll(String id_poll) {
        this.id_poll = id_poll;
    }

    public String getDate_published() {
        return date_published;
    }

    public void setDate_published(String date_published) {
        this.date_published = date_published;
    }

    public String getExpired_date() {
        return expired_date;
    }

    public void setExpired_date(String expired_date) {
        this.expired_date = expired_date;
    }

    /**
     * Second accessor pair for expiredText; it behaves the same as getExpiredText and
     * setExpiredText.
     */
    public String getExpired_text() {
        return expiredText;
    }

    public void setExpired_text(String expired_text) {
        this.expiredText = expired_text;
    }

    public String isVoted() {
        return voted;
    }

    public void setVoted(String voted) {
        this.voted = voted;
    }

    /**
     * Returns publish_id, not publishId; the two are set and parceled separately.
     */
    public String getPublish_id() {
        return publish_id;
    }

    public void setPublish_id(String publish_id) {
        this.publish_id = publish_id;
    }

    public String getPrivate_results() {
        return private_results;
    }

    public void setPrivate_results(String private_results) {
        this.private_results = private_results;
    }

    public void setPoll(String poll) {
        this.poll = poll;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    /**
     * Zero means the flattened poll carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id_poll);
        parcel.writeString(poll);
        // Writes each Question through its own writeToParcel, so Question must keep its read and
        // write order in step as well.
        parcel.writeTypedList(questions);
        parcel.writeString(owner);
        parcel.writeString(date_published);
        parcel.writeString(expired_date);
        parcel.writeString(expired);
        parcel.writeString(expiredText);
        parcel.writeString(voted);
        parcel.writeString(published);
        parcel.writeString(publish_id);
        parcel.writeString(url);
        parcel.writeString(stop);
        parcel.writeString(status);
        parcel.writeString(response);
        parcel.writeString(image);
        parcel.writeString(private_results);
        // Forwards the flags received here to the nested Category and Country writes.
        parcel.writeParcelable(category,i);
        parcel.writeParcelable(country,i);
        parcel.writeString(reported);
        parcel.writeString(question);
        parcel.writeString(id_question);
        parcel.writeString(block);
        parcel.writeString(name);
        parcel.writeString(owner_name);
        parcel.writeString(published_date);
        parcel.writeString(totalVotes);
        parcel.writeString(id_results);
        parcel.writeString(owner_image);
        // The three answer lists are written back to back, in the order the constructor reads
        // them.
        parcel.writeStringList(answers);
        parcel.writeStringList(answersId);
        parcel.writeStringList(answersVotes);
        parcel.writeString(urlvideo);
        parcel.writeString(publishId);
    }

    /**
     * Android calls createFromParcel to rebuild a Poll through the Parcel constructor; newArray
     * only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Poll> CREATOR = new Parcelable.Creator<Poll>(){

        @Override
        public Poll createFromParcel(Parcel source) {
            return new Poll(source);
        }

        @Override
        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };
}
