/*
 * Lists the two friend chat message kinds, text as 1 and mixed image and text as 2, each with a
 * label.
 */
package com.dalnorex.gameapi.enums;

/**
 * {@link FriendMsgType}
 * 好友消息类型(图片/文字)
 *
 */
public enum FriendMsgType {

    TEXT("文字类型", 1),
    IMG_TEXT("图片文字混合类型", 2);

    private String name;

    private Integer val;

    FriendMsgType(String name, Integer val) {
        this.name = name;
        this.val = val;
    }
}
