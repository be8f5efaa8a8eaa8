/**
 * Draws onto a target object through the platform toolkit and keeps the current color and font so
 * callers can read them back. A translation origin is added to every coordinate before it is
 * handed on. The clip getters subtract that origin again, so values read from getClip can be
 * passed straight to setClip. A font that is a GlyphFont draws its own characters through this
 * context instead of the toolkit. The static read methods decode ItemList payloads, whose elements
 * come in a fixed order, into profiles, messages, chat items and similar records, caching users
 * and devices in DeviceRegistry as they go.
 */
public final class GraphicsContext {
    /**
     * Origin added to every x passed to drawing and clip calls, and subtracted from the clip x
     * that is read back.
     */
    private int offsetX;
    private int offsetY;
    private int color;
    /**
     * Starts as the shared TextMetrics instance; the underline position and width in drawString
     * come from it.
     */
    private TextMetrics font;
    private Lock toolkit;
    private Object target;

    GraphicsContext(Object target) {
        this.font = TextMetrics.getInstance();
        this.target = target;
        // The toolkit is fetched once here; every drawing call goes through it with the current
        // target.
        this.toolkit = Platform.getInstance().getToolkit();
    }

    /**
     * Changes where later calls draw. The origin, color and font are kept, and they are not
     * re-sent to the new target.
     */
    public final void setTarget(Object target) {
        this.target = target;
    }

    /**
     * Translation accumulates, so two calls of (10, 0) move the origin by 20; the only way back is
     * to translate by the negated amounts.
     */
    public final void translate(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }

    public final int getTranslateX() {
        return this.offsetX;
    }

    public final int getTranslateY() {
        return this.offsetY;
    }

    public final int getColor() {
        return this.color;
    }

    public final void setColor(int rgb) {
        // Keeps only the low 24 bits, so 0xFF336699 is stored as 0x336699; the stored value is
        // then pushed to the toolkit for the current target.
        this.color = 16777215 & rgb;
        this.toolkit.setColor(this.target, this.color);
    }

    public final TextMetrics getFont() {
        return this.font;
    }

    public final void setFont(TextMetrics newFont) {
        this.font = newFont;
        // The toolkit font is left unchanged for a GlyphFont; drawString checks the same type and
        // lets such a font draw itself.
        if (!(newFont instanceof GlyphFont)) {
            this.toolkit.setFont(this.target, newFont.getHandle());
        }

    }

    public final int getClipX() {
        // This is the clip's x from the current origin: a clip starting at 240 px, translated by 40,
        // reports 200.
        return this.toolkit.getClipX(this.target) - this.offsetX;
    }

    /**
     * The order is the clip's x, y, width and height.
     */
    public final int[] getClip() {
        return new int[]{this.getClipX(), this.getClipY(), this.getClipWidth(), this.getClipHeight()};
    }

    public final void setClip(int[] clip) {
        // The four values are the clip's x, y, width and height, as getClip gives them.
        this.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public final int getClipY() {
        return this.toolkit.getClipY(this.target) - this.offsetY;
    }

    /**
     * Width and height are sizes, so unlike x and y they need no origin adjustment.
     */
    public final int getClipWidth() {
        return this.toolkit.getClipWidth(this.target);
    }

    public final int getClipHeight() {
        return this.toolkit.getClipHeight(this.target);
    }

    /**
     * Passes the translated rectangle to the toolkit's clipRect, whereas setClip below goes
     * through the toolkit's setClip.
     */
    public final void clipRect(int x, int y, int w, int h) {
        this.toolkit.clipRect(this.target, this.offsetX + x, this.offsetY + y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.toolkit.setClip(this.target, this.offsetX + x, this.offsetY + y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.toolkit.drawLine(this.target, this.offsetX + x1, this.offsetY + y1, this.offsetX + x2, this.offsetY + y2);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.toolkit.fillRect(this.target, this.offsetX + x, this.offsetY + y, w, h);
    }

    public final void drawOval(int x, int y, int w, int h) {
        this.toolkit.drawOval(this.target, this.offsetX + x, this.offsetY + y, w, h);
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.toolkit.drawRect(this.target, this.offsetX + x, this.offsetY + y, w, h);
    }

    public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        this.toolkit.drawRoundRect(this.target, this.offsetX + x, this.offsetY + y, w, h, arcW, arcH);
    }

    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        this.toolkit.fillRoundRect(this.target, this.offsetX + x, this.offsetY + y, w, h, arcW, arcH);
    }

    public final void lighten(int amount) {
        int col;
        // Adds amount to each of the red, green and blue bytes, caps each at 255 separately, then
        // repacks them and sends the result through setColor. Example: 0x10F080 lightened by 0x20
        // gives 0x30FFA0, because green 0xF0 + 0x20 passes 255 and is held at 0xFF.
        this.setColor(Math.min(255, ((col = this.color) >> 16 & 255) + amount) << 16 & 16711680 | Math.min(255, (col >> 8 & 255) + amount) << 8 & '\uff00' | Math.min(255, (col & 255) + amount) & 255);
    }

    public final void darken(int amount) {
        int col;
        // Mirror of lighten: each channel drops by amount and is held at 0, so 0x10F080 darkened
        // by 0x20 becomes 0x00D060.
        this.setColor(Math.max(0, ((col = this.color) >> 16 & 255) - amount) << 16 & 16711680 | Math.max(0, (col >> 8 & 255) - amount) << 8 & '\uff00' | Math.max(0, (col & 255) - amount) & 255);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.toolkit.fillTriangle(this.target, this.offsetX + x1, this.offsetY + y1, this.offsetX + x2, this.offsetY + y2, this.offsetX + x3, this.offsetY + y3);
    }

    public final void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        this.toolkit.drawArc(this.target, this.offsetX + x, this.offsetY + y, w, h, startAngle, arcAngle);
    }

    public final void fillGradient(int from, int to, int x, int y, int w, int h, boolean horizontal) {
        // Both colors go to the toolkit unchanged; only the rectangle is moved by the origin.
        this.toolkit.fillGradient(this.target, from, to, x + this.offsetX, y + this.offsetY, w, h, horizontal);
    }

    public final void drawString(String s, int x, int y, boolean underline) {
        // A toolkit font draws at the translated point; a GlyphFont receives this context and the
        // untranslated point through drawChars.
        if (!(this.font instanceof GlyphFont)) {
            this.toolkit.drawString(this.target, s, x + this.offsetX, y + this.offsetY);
        } else {
            char[] cs = s.toCharArray();
            this.font.drawChars(this, cs, 0, cs.length, x, y);
        }

        if (underline) {
            // The underline runs along the bottom pixel row of the font's height, from x across
            // the string's measured width; with height 12 and y 10 it is drawn at y 21. drawLine
            // applies the origin itself, so raw x and y are passed.
            this.drawLine(x, y + this.font.getHeight() - 1, x + this.font.stringWidth(s), y + this.font.getHeight() - 1);
        }

    }

    public final void drawString(String s, int x, int y) {
        this.drawString(s, x, y, false);
    }

    public final void drawImage(Image2 image, int x, int y) {
        // The image paints itself and receives both this context and the raw target, with the
        // untranslated position.
        image.paint(this, this.target, x, y);
    }

    /**
     * Package-level draw of a toolkit image at the translated point. A nonzero flag selects the
     * anchored draw and is passed on as is; zero uses the plain draw.
     */
    final void drawImageAt(Object image, int x, int y, int flag) {
        if (flag != 0) {
            this.toolkit.drawImageAnchored(this.target, image, x + this.offsetX, y + this.offsetY, flag);
        } else {
            this.toolkit.drawImage(this.target, image, x + this.offsetX, y + this.offsetY);
        }

    }

    public final void drawRGB(int[] rgb, int x, int y, int w, int h, boolean processAlpha) {
        // The array is read from index 0; the position is translated, the size is not.
        this.toolkit.drawRGB(this.target, rgb, 0, x + this.offsetX, y + this.offsetY, w, h, processAlpha);
    }

    public final void drawIfSet(int x, int y, int w, int h, byte flag) {
        // Fills the translated rectangle in the current color only when flag is nonzero; zero
        // draws nothing.
        if (flag != 0) {
            this.toolkit.fillRect(this.target, x + this.offsetX, y + this.offsetY, w, h);
        }

    }

    private GraphicsContext() {}

    /**
     * Reads three elements in order: a Long array whose first two entries become the id and the
     * status, a String array whose first entry is the nickname, and a Boolean online flag.
     */
    public static Profile readProfile(ItemList list) {
        Messenger reader;
        Long[] longs = (Long[])(reader = list.getModel()).next();
        String[] strings = (String[])reader.next();
        Boolean online = (Boolean)reader.next();
        Profile profile;
        (profile = new Profile(longs[0])).setStatus(longs[1]);
        profile.setNickname(strings[0]);
        profile.setOnline(online.booleanValue());
        // the short form carries two strings, the full form six
        if (strings.length == 2) {
            // In the short form the third long is the age itself.
            profile.setAge((int)longs[2].longValue());
            profile.setStatusText(strings[1]);
        } else {
            // In the full form the third to fifth longs make up the birth date, and the age is
            // computed from it rather than read.
            int[] birthDate = new int[]{(int)longs[2].longValue(), (int)longs[3].longValue(), (int)longs[4].longValue()};
            profile.setBirthDate(birthDate);
            profile.setAge(ConfigValues.computeAge(birthDate));
            profile.setFirstName(strings[1]);
            profile.setLastName(strings[2]);
            profile.setStatusText(strings[3]);
            profile.setCity(strings[4]);
            profile.setAbout(strings[5]);
        }

        return profile;
    }

    /**
     * Elements are a Long array of id, sender id, time and message type, then a Boolean array of
     * highlight and incoming flags, then a payload object passed through as is. The sender profile
     * is looked up in DeviceRegistry, and the time is converted with toLocalTime first.
     */
    public static MessageItem readMessageItem(ItemList list) {
        Messenger reader;
        Long[] longs;
        Long id = (longs = (Long[])(reader = list.getModel()).next())[0];
        Long senderId = longs[1];
        long time = ConfigValues.toLocalTime(longs[2].longValue());
        int type = (int) longs[3].longValue();
        Boolean[] flags;
        boolean highlight = (flags = (Boolean[])reader.next())[0];
        boolean incoming = flags[1];
        Object payload = reader.next();
        Profile profile = DeviceRegistry.getInstance().getUser(senderId);
        MessageItem item;
        (item = new MessageItem(profile, time, incoming, highlight, type, payload)).setKey(id);
        return item;
    }

    /**
     * Indexes toArray directly: element 0 holds the id, mode and time, element 1 a nested profile
     * list, and element 2 a Boolean flag.
     */
    public static FriendshipLayout readFriendshipLayout(ItemList list) {
        Object[] values;
        Long[] longs;
        Long id = (longs = (Long[])(values = list.toArray())[0])[0];
        int mode = (int) longs[1].longValue();
        long time = ConfigValues.toLocalTime(longs[2].longValue());
        Profile profile = readProfile((ItemList)values[1]);
        // The profile returned by cacheUser, not the one just read, is the one the layout holds.
        Profile cachedProfile = DeviceRegistry.getInstance().cacheUser(profile);
        boolean flag = (Boolean)values[2];
        FriendshipLayout layout = new FriendshipLayout(cachedProfile, time, mode);
        // Mode 4 is always highlighted; any other mode takes the flag.
        layout.setHighlighted(layout.mode == 4?true:flag);
        layout.setKey(id);
        // For mode 4 with the flag false, a message with id 112 and the arguments id and 1 is
        // sent. Any send failure is swallowed, so the layout is still returned.
        if (!flag && layout.mode == 4) {
            try {
                AppCore.getInstance().network.sendMessage(new Long(112L), new Object[]{id, new Long(1L)});
            } catch (Exception e) {
                ;
            }
        }

        return layout;
    }

    /**
     * Walks the elements. Index 0 is the header of kind, chat id and stamp, index 1 is the body
     * read according to kind, and any later element is ignored. Returns null when there is no
     * body. When updateStatus is true, a kind 2 body also becomes the stored user's status text.
     */
    public static ChatItem readChatItem(ItemList list, boolean updateStatus) {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        ChatItem chat = null;
        Messenger reader = list.getModel();
        int kind = 0;
        Long chatId = null;
        long stamp = -1L;
        int index = 0;

        while(reader.hasMore()) {
            Object o = reader.next();
            switch(index) {
                case 0: {
                    Long[] longs;
                    kind = (int) (longs = (Long[])o)[0].longValue();
                    chatId = longs[1];
                    stamp = longs[2].longValue();
                    break;
                }
                case 1: {
                    ItemList entry = (ItemList)o;
                    switch(kind) {
                        case 1: {
                            // Kind 1 carries a profile to cache; its text is format string 245
                            // filled with the name of the user stored under chatId.
                            Profile profile = registry.cacheUser(readProfile((ItemList) entry.toArray()[0]));
                            String name = DeviceRegistry.getInstance().getUser(chatId).getName();
                            String text = AppCore.getInstance().getFormattedString(245, new String[]{name});
                            chat = new ChatItem(profile, kind, text, stamp);
                            break;
                        }
                        case 2: {
                            String s = (String) entry.toArray()[0];
                            Profile profile = DeviceRegistry.getInstance().getUser(chatId);
                            // Kinds 2 and 4 both refresh this user's entry in the current chat.
                            DeviceRegistry.getInstance().getCurrentChat().updateEntry(profile.id);
                            chat = new ChatItem(profile, kind, s, stamp);
                            if(updateStatus) {
                                DeviceRegistry.getInstance().getUser(chatId).setStatusText(s);
                            }
                            break;
                        }
                        case 4: {
                            Long status = (Long)entry.toArray()[0];
                            Profile profile;
                            (profile = DeviceRegistry.getInstance().getUser(chatId)).setStatus(status);
                            DeviceRegistry.getInstance().getCurrentChat().updateEntry(profile.id);
                            DeviceRegistry.getInstance().notifyItem(17, profile);
                            // The text is picked by TextUtils.selectByFlag from strings 243 and
                            // 244, based on the profile whose status was just set.
                            String s = TextUtils.selectByFlag(profile, 243, 244);
                            chat = new ChatItem(profile, kind, s, stamp);
                            DeviceRegistry.getInstance().notifyItem(17, profile);
                            break;
                        }
                        default: {
                            // Any other kind gets an empty text.
                            Profile profile = DeviceRegistry.getInstance().getUser(chatId);
                            chat = new ChatItem(profile, kind, "", stamp);
                        }
                    }
                    break;
                }
            }

            ++index;
        }

        return chat;
    }

    /**
     * Reads up to three elements: a profile list that is cached, a string, and a Long array whose
     * second entry is the key. Missing trailing elements leave their values null.
     */
    public static LongKeyedEntry readLongKeyedEntry(ItemList list) {
        Profile profile = null;
        String s = null;
        Long key = null;
        Messenger reader = list.getModel();
        int step = 0;

        while(reader.hasMore()) {
            Object o = reader.next();
            switch(step++) {
                case 0:
                    profile = DeviceRegistry.getInstance().cacheUser(readProfile((ItemList)o));
                    break;
                case 1:
                    s = (String)o;
                    break;
                case 2:
                    key = ((Long[])o)[1];
            }
        }

        return new LongKeyedEntry(key, profile, s);
    }

    /**
     * Fills a row from three elements. The first is a String array holding the name, plus two more
     * strings when it has at least three entries. The second is a Long array of four values, and
     * the third is either an owner id Long or an owner profile list. Passing an existing row
     * updates it in place and returns it.
     */
    public static RecordRow readRecordRow(ItemList list, RecordRow row) {
        String name = null;
        String sub1 = null;
        String sub2 = null;
        Long v0 = null;
        Long v1 = null;
        Long v2 = null;
        Long v3 = null;
        Long v4 = null;
        Messenger reader = list.getModel();
        int step = 0;
        Profile profile = null;

        while(reader.hasMore()) {
            Object o = reader.next();
            switch(step) {
                case 0:
                    String[] strings;
                    name = (strings = (String[])o)[0];
                    if(strings.length >= 3) {
                        sub1 = strings[1];
                        sub2 = strings[2];
                    }
                    break;
                case 1:
                    Long[] longs;
                    v0 = (longs = (Long[])o)[0];
                    v1 = longs[1];
                    v2 = longs[2];
                    v3 = longs[3];
                    break;
                case 2:
                    if(o instanceof Long) {
                        v4 = (Long)o;
                    } else {
                        profile = readProfile((ItemList)o);
                    }
            }

            ++step;
        }

        BluetoothDeviceInfo info = null;
        if(row != null) {
            info = row.source;
        }

        // An existing row's source keeps its own name, strings and time; only a newly built info
        // takes them, with v3 converted to local time.
        if(info == null) {
            info = new BluetoothDeviceInfo(name, sub1, sub2, ConfigValues.toLocalTime(v3.longValue()));
        }

        // The ids and the owner are set on every call, so an owner given as an id leaves the
        // profile null, and an owner given as a profile leaves the id null.
        info.id = v0;
        info.parentId = v1;
        info.ownerId = v4;
        info.owner = profile;
        if(row == null) {
            row = new RecordRow(info, false);
        }

        row.sortKey = v2;
        // The row's item is replaced only when a profile was read.
        if(profile != null) {
            row.setItem(DeviceRegistry.getInstance().cacheUser(profile));
        }

        DeviceRegistry.getInstance().cacheDevice(info);
        return row;
    }

    /**
     * A lone Long array gives a target made of its first two values. Otherwise a cached profile, a
     * string and a long follow it, in that order.
     */
    public static ActionTarget readActionTarget(ItemList list) {
        Messenger reader;
        Long[] longs = (Long[])(reader = list.getModel()).next();
        if(!reader.hasMore()) {
            return new ActionTarget(longs[0], longs[1]);
        } else {
            Profile profile = readProfile((ItemList)reader.next());
            Profile cachedProfile = DeviceRegistry.getInstance().cacheUser(profile);
            String s = (String)reader.next();
            long longValue = ((Long)reader.next()).longValue();
            return new ActionTarget(longs[0], longs[1], cachedProfile, s, longValue);
        }
    }
}
