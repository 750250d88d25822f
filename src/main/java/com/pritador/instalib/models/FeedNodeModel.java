/*
 * Carries one media item between the library and the screens as a mutable bean. __typename gives
 * the kind of node. For a GraphSidecar the children sit in feedNodeModel as nodes of this same
 * type, so code that walks an album goes one level into that list. The class is Serializable, so
 * serializing a node also writes its child list and every child in it.
 */
package com.pritador.instalib.models;

import java.io.Serializable;
import java.util.List;

/**
 * One post, story or media item as the screens show and download it. A GraphSidecar keeps its
 * children in feedNodeModel. Java so that callers can use both the property and the accessor form.
 */
public class FeedNodeModel implements Serializable {
    private String __typename;
    private String id;
    /**
     * A boxed Boolean, so isVideo() and getVideo() can return null; unboxing that in Java throws
     * NullPointerException.
     */
    private Boolean video;
    private String sourceUrl;
    private String thumbnailUrl;
    private String shortcode;
    private String text;
    /**
     * Boxed, so an unset time stays null instead of 0.
     */
    private Long timestamp;
    /**
     * Boxed, so an unset count stays null instead of 0.
     */
    private Integer commentCount;
    private Long userId;
    private String userName;
    private String userProfilePicture;
    private String fullName;
    /**
     * The setter keeps the list it is given, so later changes to that list show up in this node.
     */
    private List<FeedNodeModel> feedNodeModel;

    public String get__typename() { return __typename; }
    public void set__typename(String __typename) { this.__typename = __typename; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Boolean isVideo() { return video; }
    public Boolean getVideo() { return video; }
    public void setVideo(Boolean video) { this.video = video; }
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getShortcode() { return shortcode; }
    public void setShortcode(String shortcode) { this.shortcode = shortcode; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Long getTimestamp() { return timestamp; }
    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    public Integer getCommentCount() { return commentCount; }
    public void setCommentCount(Integer commentCount) { this.commentCount = commentCount; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserProfilePicture() { return userProfilePicture; }
    public void setUserProfilePicture(String userProfilePicture) { this.userProfilePicture = userProfilePicture; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public List<FeedNodeModel> getFeedNodeModel() { return feedNodeModel; }
    public void setFeedNodeModel(List<FeedNodeModel> feedNodeModel) { this.feedNodeModel = feedNodeModel; }
}
