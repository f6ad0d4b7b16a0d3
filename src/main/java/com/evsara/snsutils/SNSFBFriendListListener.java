package com.evsara.snsutils;

// Callback of SNSGameHelperBase.showFaceBookInviteFriendsList
public interface SNSFBFriendListListener
{
}
