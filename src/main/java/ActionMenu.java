import java.util.Hashtable;
import java.util.Vector;

public final class ActionMenu implements Cancellable {
    // The menu action instances.
    public static final StickerInfo PROFILE = new StickerInfo(13, 192, 444, "profile", (byte) 0);

    public static final StickerInfo MESSAGE = new StickerInfo(9, 191, 443, "message", (byte) 0);

    public static final StickerInfo MAKE_PRESENT = new StickerInfo(12, 189, 441, "make-present", (byte) 0);

    public static final StickerInfo CHAT = new StickerInfo(21, 193, 445, "chat", (byte) 0);

    public static final StickerInfo FRIENDSHIP_REQUEST = new StickerInfo(10, 194, 446, "friendship-request", (byte) 0);

    public static final StickerInfo VOTE_FOR = new StickerInfo(17, 196, 448, "vote-for", (byte) 0);

    public static final StickerInfo VOTE_AGAINST = new StickerInfo(16, 197, 449, "vote-against", (byte) 0);

    public static final StickerInfo REMOVE_FRIEND = new StickerInfo(11, 195, 447, "remove-friend", (byte) 0);

    public static final StickerInfo IGNORE = new StickerInfo(25, 201, 453, "ignore", (byte) 0);

    public static final StickerInfo FRIENDSHIP_REJECT = new StickerInfo(11, 205, 457, "friendship-reject", (byte) 0);

    public static final StickerInfo FRIENDSHIP_ACCEPT = new StickerInfo(10, 204, 456, "friendship-accept", (byte) 0);

    public static final StickerInfo REMOVE_FELLOW = new StickerInfo(11, 215, 467, "remove-fellow", (byte) 0);

    public static final StickerInfo PHOTO_COMPLAIN = new StickerInfo(23, 206, 458, "photo-complain", (byte) 0);

    public static final StickerInfo MESSAGE_COMPLAIN = new StickerInfo(24, 203, 455, "message-complain", (byte) 0);

    public static final StickerInfo VIEW_OWN_PROFILE = new StickerInfo(13, 207, 459, "view-own-profile", (byte) 0);

    public static final StickerInfo DEVICE_MEETINGS = new StickerInfo(26, 208, 460, "device-meetings", (byte) 0);

    public static final StickerInfo DEVICE_NOTES = new StickerInfo(27, 209, 461, "device-notes", (byte) 0);

    public static final StickerInfo WRITE_NOTE = new StickerInfo(28, 210, 462, "write-note", (byte) 0);

    public static final StickerInfo UNIGNORE = new StickerInfo(10, 202, 454, "unignore", (byte) 0);

    public static final StickerInfo OPEN_LINK = new StickerInfo(15, 213, 465, "open-link", (byte) 0);

    public static final StickerInfo VIEW_GIFT = new StickerInfo(12, 214, 466, "view-gift", (byte) 0);

    public static final StickerInfo PHOTO_MAKE = new StickerInfo(47, 118, 118, "photo-make", (byte) 0);

    public static final StickerInfo PHOTO_GALLERY = new StickerInfo(47, 119, 119, "photo-gallery", (byte) 0);

    public static final StickerInfo PHOTO_UNBLOCK = new StickerInfo(47, 117, 117, "photo-unblock", (byte) 0);

    /**
     * Built with the four-argument constructor and matched by identity in the RefreshCommand
     * branch.
     */
    private static StickerInfo VIEW_USER_GIFTS = new StickerInfo(12, 266, 266, "view-user-gifts");

    public static final StickerInfo CLEAN_HISTORY = new StickerInfo(24, 482, 469, "clean-history", (byte) 0);

    public static final StickerInfo HIDE_HISTORY = new StickerInfo(25, 483, 484, "hide-history", (byte) 0);

    // The same actions under the names of the conversation and ad tables.
    public static final StickerInfo OPEN = CHAT;

    public static final StickerInfo ADD_CONTACT = FRIENDSHIP_REQUEST;

    public static final StickerInfo REMOVE_CONTACT = REMOVE_FRIEND;

    public static final StickerInfo SEND_GIFT = MAKE_PRESENT;

    public static final StickerInfo RATE = VOTE_FOR;

    public static final StickerInfo DELETE = HIDE_HISTORY;

    public static final StickerInfo DELETE_ALL = CLEAN_HISTORY;

    public static final StickerInfo DISCARD = HIDE_HISTORY;

    public static final StickerInfo AD_ROW = OPEN_LINK;

    // The currently active action instance.
    private StickerInfo currentAction;

    // The currently targeted profile.
    private Profile currentTarget;

    // The current action statistics context.
    private TrackingKey actionContext;

    // The contact item.
    private FriendshipLayout contactItem;

    // The friend item.
    private ToggleItem friendItem;

    // The complaining message item.
    private LongKeyedEntry complainItem;

    // The pending call.
    private ActionItem pendingCall;

    // The central dispatcher.
    private static final Dispatcher dialogs = AppCore.getInstance().network.getDispatcher();

    // The registered action menus.
    private final Hashtable actionsByScreen = new Hashtable();

    // The current action items.
    private volatile StickerInfo[] actions;

    // The currently active screen.
    private Message screen;

    // The selected action item index.
    private int selectedIndex;

    /**
     * Filled lazily by removeFromDialogs and compared by exact class, not instanceof.
     */
    private static Class chatDialogClass;

    private static Class chatScreenClass;

    /**
     * Runs later, when a confirmation prompt built by this class is answered. It acts only on the
     * state stored earlier by openActionMenu or performAction: currentAction, currentTarget,
     * actionContext, friendItem, contactItem and complainItem. The branches are separate ifs, but
     * each tests a different action, so at most one does the work.
     */
    public final void onCommand(SelectionItem selection, ActionItem command) {
        // Check if the command is dismissing a gift dialog.
        if (command == pendingCall) {
            ScreenNavigator.refreshOverlays();
            return;
        }

        // Get the target profile.
        Profile target = currentTarget;

        // Check if the friendship request has no friend item.
        if ((currentAction == FRIENDSHIP_REQUEST) && (friendItem == null)) {
            // Send the acknowledgement.
            Messenger.sendAck(target.id);
        }

        // Check if the an ignore is requested.
        if (currentAction == IGNORE) {
            // The label for IGNORE is logged only here, on success, because performAction shows
            // the prompt without logging. A failure logs "action.ignore" as a failure and shows
            // help instead.
            try {
                // Send the command.
                AppCore.getInstance().network.send(new Long(44L), new Object[]{target.id});

                // Show the result prompt.
                ActionHandler.showScreen(TextUtils.selectByFlag(target, 235, 236), target, new ActionItem[]{new ActionItem(4, 0)});

                // Update the dispatcher label.
                showActionLabel(currentAction, actionContext);
            } catch (Throwable error) {
                // Update the dispatcher label.
                error.printStackTrace();
                dialogs.logFailure(actionContext, "action.".concat(currentAction.label));
                ActionHandler.showHelp();
            }
        }

        // Check if a photo complain is requested.
        if (currentAction == PHOTO_COMPLAIN) {
            // Failures here are only printed: no failure log and no help screen. The label was
            // already logged when performAction showed the prompt.
            try {
                // Create the arguments.
                Long[] array = {target.id, target.getPhotoId()};

                // Send the command.
                AppCore.getInstance().network.send(new Long(74L), new Object[]{array});
            } catch (Throwable error) {
                // Print the error.
                error.printStackTrace();
            }
        }

        // Check if an unignore is requested.
        if (currentAction == UNIGNORE) {
            try {
                // Send the command.
                AppCore.getInstance().network.send(new Long(97L), new Object[]{target.id});
                // Notify the registry about the target.
                DeviceRegistry.getInstance().notifyItem(20, target);

                // Show the result prompt.
                ActionHandler.showScreen(TextUtils.selectByFlag(target, 238, 239), target, new ActionItem[]{new ActionItem(4, 0)});

                // Update the dispatcher label.
                showActionLabel(currentAction, actionContext);
            } catch (Throwable error) {
                // Update the dispatcher label.
                error.printStackTrace();
                dialogs.logFailure(actionContext, "action.".concat(currentAction.label));
                ActionHandler.showHelp();
            }
        }

        // Check if a clean history is requested
        if (currentAction == CLEAN_HISTORY) {
            // Send failures are swallowed, so the local dialog and the stored dialog list are
            // cleared even when the server command fails.
            try {
                AppCore.getInstance().network.send(new Long(123L), new Object[]{target.id});
            } catch (Exception e) {
            }
            removeFromDialogs(target);
        }

        // Get the current contact.
        FriendshipLayout contact = contactItem;

        // Check if a friendship acceptance is requested.
        if (currentAction == FRIENDSHIP_ACCEPT) {
            // contact is set by the FriendshipLayout branch of openActionMenu. The accept label is
            // logged only here, after success. The reject label is logged when its prompt is
            // shown.
            try {
                // Send the acknowledgement.
                Messenger.sendAck(contact.channel.id);

                // Remove the contact request.
                Messenger.removeMark(contact, 1);

                // Update the dispatcher label.
                showActionLabel(currentAction, actionContext);
            } catch (Throwable error) {
                // Update the dispatcher label.
                error.printStackTrace();
                dialogs.logFailure(actionContext, "action.".concat(currentAction.label));
                ActionHandler.showHelp();
            }
        }

        // Check if a friendship rejection is requested.
        if (currentAction == FRIENDSHIP_REJECT) {
            try {
                // Send the command.
                AppCore.getInstance().network.send(new Long(46L), new Object[]{contact.channel.id});

                // Remove the contact request.
                Messenger.removeMark(contact, 1);
            } catch (Throwable error) {
                // Update the dispatcher label.
                error.printStackTrace();
                dialogs.logFailure(actionContext, "action.".concat(currentAction.label));
                ActionHandler.showHelp();
            }
        }

        // Get the current friend.
        ToggleItem friend = friendItem;

        // Check if a friendship request for a friend item is confirmed.
        if ((currentAction == ActionMenu.FRIENDSHIP_REQUEST) && (friendItem != null)) {
            // Send the acknowledgement.
            Messenger.sendAck(friend.channel.id);

            // Send the status.
            Messenger.sendStatus(friend.channel.id, 2);

            // Transfer the contact.
            Messenger.removeFromList(0, friend.channel.id, false);

            // Update the friend status.
            friend.updateStatus();

            // Post the queue event.
            DeviceRegistry.getInstance().postQueueEvent(1, 0, friend);

            // Clear the friend item.
            friendItem = null;
        }

        // complainItem is cleared even when the send throws, so a second confirmation cannot
        // resend the same complaint.
        if (currentAction == MESSAGE_COMPLAIN && complainItem != null) {
            try {
                AppCore.getInstance().network.send(new Long(84L), new Object[]{complainItem.key});
            } catch (Throwable error) {
                // Print the error.
                error.printStackTrace();
            }
            complainItem = null;
        }
    }

    /**
     * Keyed by exact runtime class; a second call for the same class replaces the earlier rows.
     * Rows are chosen later by the screen's action-set index.
     */
    public final void registerActions(Class type, StickerInfo[][] container) {
        // Map the actions to the screen class.
        actionsByScreen.put(type, container);
    }

    public final StickerInfo[] getActions() {
        // Return the action items.
        return actions;
    }

    public final int getSelectedIndex() {
        // Return the active index.
        return selectedIndex;
    }

    /**
     * After this call actions is never null: a null screen, or a class with no registered set,
     * gives an empty array. If the screen's selected action is not in the row, selectedIndex keeps
     * its previous value.
     */
    public final void setScreen(Message container) {
        // Set the current screen.
        screen = container;

        // Check if the screen is available.
        if (container != null) {
            // Check if the screen has registered actions.
            StickerInfo[][] actionSet = (StickerInfo[][]) actionsByScreen.get(container.getClass());
            if (actionSet != null) {
                // Get and set the current row index.
                byte index = container.getRowType();
                // The index from the screen must lie within the registered rows, or this throws
                // ArrayIndexOutOfBoundsException.
                actions = actionSet[index];

                // Get and set the selected item index.
                StickerInfo action = container.getRowStyle(index);
                for (int i = 0; i < actions.length; i++) {
                    // Check if the index is active.
                    if (actions[i] == action) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else {
                // Set the empty action list.
                actions = new StickerInfo[0];
            }
        } else {
            // Set the empty action list.
            actions = new StickerInfo[0];
        }
    }

    /**
     * index must be valid for the actions array from the last setScreen. Nothing happens while no
     * screen is set. The "actionbar" event is logged before any type check, so every selection is
     * counted. The instanceof checks run in order and the first matching type wins.
     */
    public final void openActionMenu(int index, StatsReporter statistics) {
        // Check if the action is executable.
        if (screen != null) {
            // Get the current action.
            StickerInfo action = actions[index];

            // Log the action.
            statistics.logEvent("actionbar", action.label);

            // Create a tracking key for the action.
            TrackingKey key = dialogs.createKey(AppCore.USER_ACTION_STAT);

            // Check the screen instance.
            if (screen instanceof ChatDialogScreen) {
                // Get the active screen.
                ChatDialogScreen dialog = (ChatDialogScreen) screen;

                // Check if the viewe gift is requested.
                if (action == VIEW_GIFT) {
                    // lastElement throws NoSuchElementException on an empty message list. Gift
                    // info is shown only when the last message has kind 3.
                    Vector entries = dialog.getDialogs();
                    MessageItem last = (MessageItem) entries.lastElement();
                    if (last.kind == 3) {
                        ActionHandler.showGift(new ActionTarget(last.giftId, null, dialog.channel, last.text, last.timestamp));

                        // Update the dispatcher label.
                        showActionLabel(action, key);
                    }
                }

                // Perform the action.
                performAction(action, dialog.channel, key);
            } else if (screen instanceof ToggleItem) {
                // Get the active friend.
                ToggleItem friend = (ToggleItem) screen;

                // Remember the action, the friend and the tracking key.
                currentAction = action;
                // friendItem stays set so that onCommand takes the friend path for
                // FRIENDSHIP_REQUEST.
                friendItem = friend;
                actionContext = key;

                // Check if the friend removal is requested.
                if ((action == REMOVE_FRIEND) && friend.isConfirmed()) {
                    // This passes false, where performAction's REMOVE_FRIEND branch passes true.
                    ActionHandler.showRemoveFriendPrompt(friend.channel, false);

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else if (action == REMOVE_FELLOW) {
                    ActionHandler.showRemoveFellowPrompt(friend);

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else if (action == FRIENDSHIP_REQUEST) {
                    // Create the action items.
                    ActionItem add = new ActionItem(5, 0, 1, this, (byte) 0);
                    ActionItem close = new ActionItem(6, 1);

                    // Show the confirmation form.
                    String text = AppCore.getInstance().getString(221);
                    ActionHandler.showScreen(text, friend.channel, new ActionItem[]{add, close});

                    // Update the dispatcher label.
                    dialogs.logAction(key, "action.".concat("fellow-").concat(action.label));
                } else {
                    // Perform the action.
                    performAction(action, friend.channel, key);
                }
            } else if (screen instanceof NoticeItem) {
                // Get the active notice.
                NoticeItem notice = (NoticeItem) screen;

                // Check if the message item is pending.
                if (action == FRIENDSHIP_REQUEST) {
                    // Check if the message is pending.
                    if (!notice.isHandled()) {
                        // Dismiss the message.
                        notice.dismiss();

                        // Update the contact status.
                        DeviceRegistry.getInstance().postQueueEvent(1, 0, new ToggleItem(notice.channel, true, false));

                        // Send the status and the acknowledgement.
                        Messenger.sendStatus(notice.channel.id, 1);
                        Messenger.sendAck(notice.channel.id);

                        // Update the dispatcher label.
                        dialogs.logAction(key, new StringBuffer().append("contact.").append(action.label).toString());
                    }
                } else {
                    // Check if the profile is viewed.
                    if (action == PROFILE) {
                        // Update the dispatcher label.
                        dialogs.logAction(key, new StringBuffer().append("contact.").append(action.label).toString());
                    } else if (action == MESSAGE) {
                        // Update the dispatcher label.
                        dialogs.logAction(key, new StringBuffer().append("contact.").append(action.label).toString());
                    }

                    // Perform the action.
                    performAction(action, notice.channel, key);
                }
            } else if (screen instanceof Descriptor) {
                // Open the descriptor's target.
                ConfigValues.open(((Descriptor) screen).target, false);
            } else if (screen instanceof FriendshipLayout) {
                // Get the active contact.
                FriendshipLayout contact = (FriendshipLayout) screen;

                // Remember the action, the contact and the tracking key.
                currentAction = action;
                // onCommand reads contactItem for both acceptance and rejection.
                contactItem = contact;
                actionContext = key;

                // Check if the friendship acceptance is requested.
                if (action == FRIENDSHIP_ACCEPT) {
                    // Create the action items.
                    ActionItem add = new ActionItem(5, 0, 1, this, (byte) 0);
                    ActionItem close = new ActionItem(6, 1);

                    // Show the confirmation form.
                    String text = AppCore.getInstance().getString(221);
                    ActionHandler.showScreen(text, contact.channel, new ActionItem[]{add, close});
                } else if (action == FRIENDSHIP_REJECT) {
                    // Create the action items.
                    ActionItem erase = new ActionItem(5, 0, this);
                    ActionItem close = new ActionItem(6, 1);

                    // Show the confirmation form.
                    String text = AppCore.getInstance().getString(227);
                    ActionHandler.showScreen(text, contact.channel, new ActionItem[]{erase, close});

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else {
                    // Perform the action.
                    performAction(action, contact.channel, key);
                }
            } else if (screen instanceof RecordRow) {
                // Get the device entry.
                RecordRow item = (RecordRow) screen;

                // Check if the meeting is requested.
                if (action == DEVICE_MEETINGS) {
                    // Show the meetings screen.
                    AppCore.getInstance().callback.showScreen(new MeetingsScreen(item.source), false);

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else if (action == DEVICE_NOTES) {
                    // Show the notes screen.
                    AppCore.getInstance().callback.showScreen(new DeviceNotesPage(item.source), false);

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else if (action == WRITE_NOTE) {
                    // Show the note form.
                    ActionHandler.showNoteEditor(item.source);

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else if (item.channel != null) {
                    // On a device entry with no profile, any action other than the three device
                    // actions does nothing.
                    performAction(action, item.channel, key);
                }
            } else if (screen instanceof ItemOffer) {
                // Get the offer reference.
                ItemOffer dialog = (ItemOffer) screen;

                // Check if viewing the gift.
                if (action == VIEW_GIFT) {
                    // Show the gift.
                    ActionHandler.showGift(dialog.offer);

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else {
                    // Perform the action.
                    performAction(action, dialog.channel, key);
                }
            } else if (screen instanceof EmptyPage) {
                // Check if the photo camera is requested.
                if (action == PHOTO_MAKE) {
                    // Update the dispatcher label.
                    dialogs.logAction(key, MenuScreen.photoMakeEvent);

                    // Start the camera.
                    new PhotoCaptureForm().startCamera();
                } else if (action == PHOTO_GALLERY) {
                    // Create a tracking key for the action.
                    key = dialogs.createKey(AppCore.USER_ACTION_STAT);

                    // Update the dispatcher label.
                    dialogs.logAction(key, MenuScreen.photoGalleryEvent);

                    // Show the gallery screen.
                    if (FileBrowser.getInstance().loadRoots()) {
                        // The gallery opens only when the file roots load; otherwise nothing is
                        // shown.
                        new DeferredTask(new PhotoGalleryScreen());
                    }
                } else if (action == PHOTO_UNBLOCK) {
                    // Show the unblock prompt.
                    ActionHandler.showCoinPrompt();
                }
            } else if (screen instanceof RefreshCommand) {
                // Get the profile reference.
                RefreshCommand profile = (RefreshCommand) screen;

                if (action == VIEW_USER_GIFTS) {
                    // Show the user's gifts.
                    AppCore.getInstance().callback.showScreen(new PresentsScreen(profile.channel), false);
                } else {
                    // Perform the action.
                    performAction(action, profile.channel, key);
                }
            } else if (screen instanceof LongKeyedEntry) {
                // Get the current message.
                LongKeyedEntry dialog = (LongKeyedEntry) screen;

                // Check if the message complaint is requested.
                currentAction = action;
                if (action == MESSAGE_COMPLAIN) {
                    // Set the complaining message item.
                    complainItem = dialog;

                    // Create the action items.
                    ActionItem send = new ActionItem(5, 0, this);
                    ActionItem close = new ActionItem(6, 1);

                    // Show the confirmation form.
                    String text = AppCore.getInstance().getString(232);
                    ActionHandler.showScreen(text, dialog.channel, new ActionItem[]{send, close});

                    // Update the dispatcher label.
                    showActionLabel(action, key);
                } else {
                    // Perform the action.
                    performAction(action, dialog.channel, key);
                }
            } else if (screen instanceof ChatListItem) {
                // Perform the action.
                performAction(action, ((ChatListItem) screen).channel, key);
            }
        }
    }

    /**
     * Stores the action, target and key before showing any prompt, so onCommand later acts on
     * the same target. Actions with no branch here, such as VIEW_GIFT, only update this state.
     */
    private void performAction(StickerInfo action, Profile target, TrackingKey key) {
        // Set the current action and target. The target is no friend entry, so a friend item left
        // from an earlier menu must not take onCommand's friend path.
        currentAction = action;
        currentTarget = target;
        actionContext = key;
        friendItem = null;

        // Check the action instance.
        if (action == PROFILE) {
            // Open the profile.
            ConfigValues.openProfile(target);

            // Update the dispatcher label.
            dialogs.logAction(key, "action.".concat("view-").concat(action.label));
        } else if (action == MESSAGE) {
            // Show the message form.
            ActionHandler.buildMessageEditor(target).show();

            // Update the dispatcher label.
            dialogs.logAction(key, "action.".concat("send-").concat(action.label));
        } else if (action == MAKE_PRESENT) {
            // Create the close command.
            pendingCall = new ActionItem(7, 1, this);

            // Show the gift form.
            openGiftCategories(target, pendingCall);

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == CHAT) {
            // Show the chat screen.
            AppCore.getInstance().callback.showScreen(new ChatScreen(target), false);

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == VOTE_FOR) {
            // Send the positive vote.
            sendVote(target, true);

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == VOTE_AGAINST) {
            // Send the negative vote.
            sendVote(target, false);

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == FRIENDSHIP_REQUEST) {
            // Create the action items.
            ActionItem add = new ActionItem(5, 0, 1, this, (byte) 0);
            ActionItem close = new ActionItem(6, 1);

            // Show the confirmation form.
            String text = AppCore.getInstance().getString(221);
            ActionHandler.showScreen(text, target, new ActionItem[]{add, close});

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == REMOVE_FRIEND) {
            // Show the confirmation form.
            ActionHandler.showRemoveFriendPrompt(target, true);

            // Update the dispatcher label.
            showActionLabel(action, key);
        } if (action == IGNORE) {
            // Create the close commands.
            ActionItem erase = new ActionItem(5, 0, this);
            ActionItem close = new ActionItem(6, 1);

            // Show the ignore prompt.
            ActionHandler.showScreen(AppCore.getInstance().getString(234), target, new ActionItem[]{erase, close});
        } else if (action == PHOTO_COMPLAIN) {
            // Create the close commands.
            ActionItem erase = new ActionItem(5, 0, this);
            ActionItem close = new ActionItem(6, 1);

            // Show the complaint prompt.
            ActionHandler.showScreen(AppCore.getInstance().getString(233), target, new ActionItem[]{erase, close});

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == VIEW_OWN_PROFILE) {
            // Show the user profile screen.
            AppCore.getInstance().callback.showScreen(new ProfilePanel(), false);

            // Update the dispatcher label.
            showActionLabel(action, key);
        } else if (action == UNIGNORE) {
            // Create the close command.
            ActionItem erase = new ActionItem(5, 0, this);
            ActionItem close = new ActionItem(6, 1);

            // Show the unignore prompt.
            String text = AppCore.getInstance().getString(237);
            ActionHandler.showScreen(text, target, new ActionItem[]{erase, close});
        } else if (action == CLEAN_HISTORY) {
            // Create the close commands.
            ActionItem erase = new ActionItem(5, 0, this);
            ActionItem close = new ActionItem(6, 1);

            // Show the erase prompt.
            ActionHandler.showScreenNoTarget(AppCore.getInstance().getString(470), new ActionItem[]{erase, close});
        } if (action == HIDE_HISTORY) {
            removeFromDialogs(target);
        }
    }

    /**
     * Shows the categories at once when queue 15 already holds them. Otherwise it shows a waiting
     * dialog with the given command and requests them. The target and that same dialog instance go
     * to the reply handler.
     */
    public static void openGiftCategories(Profile target, ActionItem command) {
        // Get the application reference.
        AppCore app = AppCore.getInstance();

        // Get the category items.
        Vector items = DeviceRegistry.getQueue(15);

        // Check if the category items are present.
        if (!items.isEmpty()) {
            // Show the gift form.
            app.callback.showScreen(new GiftCategoriesForm(target), false);
        } else { // Show the waiting prompt.
            String text = app.getString(383);
            DialogScreen waiting = ActionHandler.buildDialog(text, new ActionItem[]{command});
            ActionHandler.presentScreen(waiting, false);

            // Enqueue the category request.
            try {
                // Get the entry count.
                long count = ConfigValues.getInt("gift-categories.count", 30);

                // Create the arguments.
                Long[] array = {new Long(count), new Long(0L)};

                // Send the network command.
                app.network.send(new Long(40L), new Object[]{array}, new CommandHandler(new Long(40L), new Object[]{target, waiting}));
            } catch (Exception e) {
                // Print the error.
                e.printStackTrace();
            }
        }
    }

    private static void showActionLabel(StickerInfo action, TrackingKey key) {
        // Update the dispatcher label.
        dialogs.logAction(key, "action.".concat(action.label));
    }

    /**
     * Sends nothing itself. It only opens the cost prompt, with string ids and balance chosen by
     * like: 218, 424, "1" for true, and 219, 425, "2" for false.
     */
    private static void sendVote(Profile target, boolean like) {
        // Select the prompt strings.
        int message;
        int label;
        String balance;
        if (like) {
            message = 218;
            label = 424;
            balance = "1";
        } else { // 219 / 425 / 2
            message = 219;
            label = 425;
            balance = "2";
        }

        // Show the cost prompt.
        ActionHandler.showCostPrompt(balance, target, like, message, label);
    }

    /**
     * Removes the target's first chat entry from queue 11 and schedules task 9 when a ChatScreen
     * is showing. It then rewrites the space-separated "dialogs" preference without the target's
     * id.
     */
    private static void removeFromDialogs(Profile target) {
        Vector messageQueue = DeviceRegistry.getQueue(11);

        for (int i = 0; i < messageQueue.size(); i++) {
            Object message = messageQueue.elementAt(i);

            // Only entries whose class is exactly ChatDialogScreen match; subclasses do not. The
            // class is looked up once and cached.
            if (message.getClass() == (chatDialogClass == null ? chatDialogClass = classForName("ChatDialogScreen") : chatDialogClass)) {
                ChatDialogScreen dialog = (ChatDialogScreen) message;
                if(dialog.channel.equals(target)) {
                    DeviceRegistry.getInstance().removeQueueItem(11, i);
                    // Stopping after the first removal means the index shift from removeQueueItem
                    // never skips an element.
                    break;
                }
            }
        }
        // Check if the displayed screen is a chat screen.
        // getCurrentScreen must not return null here.
        if(AppCore.getInstance().callback.getCurrentScreen().getClass() == (chatScreenClass == null ? chatScreenClass = classForName("ChatScreen") : chatScreenClass)) {
            new DeferredTask(9);
        }

        Preferences preferences = Preferences.getInstance();
        String group = "user.";
        String stored = preferences.get(group,"dialogs");
        // Nothing is stored before the registry first saves its dialog list.
        if (stored == null) {
            return;
        }
        String ids[] = TextUtils.splitString(stored," ");

        String removed = target.id.toString();
        StringBuffer kept = new StringBuffer();
        // Every copy of the id is dropped and the rest are rejoined with single spaces. For
        // example, "12 34 56" without 34 becomes "12 56".
        for (int i=0;i<ids.length;i++) {
            if (!removed.equals(ids[i])) {
                if (kept.length() != 0){
                    kept.append(" ");
                }
                kept.append(ids[i]);
            }
        }
        preferences.put(group, "dialogs", kept.toString());

    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so catch (Exception)
     * blocks in callers do not hide a missing class.
     */
    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
