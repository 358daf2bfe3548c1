package com.lorravio.booleam.models;

/**
 * A user as the server sends it. id_friend is null when the logged-in user does not follow
 * this user; block is "1" when this follower is blocked.
 */
public class User {
    private String user;
    private String name;
    private String email;
    private String password;
    private String image;
    private String id_friend;
    private String block;

    public User(){

    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getImage() {
        return image;
    }

    public String getId_friend() {
        return id_friend;
    }

    public void setId_friend(String id_friend) {
        this.id_friend = id_friend;
    }

    public boolean isBlock() {
        return "1".equals(block);
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public void setBlock(boolean block) {
        this.block = block ? "1" : "0";
    }
}
