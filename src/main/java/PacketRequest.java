import java.io.IOException;

final class PacketRequest extends Connector3
{
    private final byte payload[];

    PacketRequest(SessionTask session,Connector2 codec,byte profileId[],int helloNumber)
    {
        super((byte)1,session,codec);

        // build packet chunk
        byte data[] = new byte[15];

        // header section
        ByteUtils.writeField(data,0,1L,2);
        // The fields fill all 15 bytes: 2-byte values at 0, 2, 4 and 6, three profile bytes at
        // 8-10 and helloNumber in 11-14. profileId needs at least three bytes.
        ByteUtils.writeField(data,2,2,2);
        ByteUtils.writeField(data,4,4L,2);
        ByteUtils.writeField(data,6,6,2);
        data[8] = profileId[0];
        data[9] = profileId[1];
        data[10] = profileId[2];
        ByteUtils.writeField(data,11,helloNumber,4);

        // assign payload to request
        payload = data;

        // payload is assigned first because tick() encodes it.
        setCipher(new Long(0),null);
    }

    /**
     * encode the prepared packet
     */
    public final void tick()
    {
        codec.transport.writeBytes(payload);
    }

    public final void receive(byte args[])throws IOException
    {
        if(codec.isReady())
        {
            // When the connector is not ready nothing is parsed, but the state still becomes 2.
            Object message[] = decodeMessage(args);
            
            // устанавливаем статус сессии
            session.sessionNumber = (int)((Long)message[0]).longValue();
            ItemList data = new ObjectList();
            
            // записи по 6 байт
            byte flowHandlers[] = (byte[])message[1];
            // Records are 6 bytes each, e.g. 18 bytes give 3; a trailing partial record makes
            // arraycopy throw.
            for(int n = 0;n < flowHandlers.length;n+= 6)
            {
                // parse flow code
                byte buf[] = new byte[6];
                System.arraycopy(flowHandlers,n,buf,0,6);

                data.add(parseAddress(buf));
            }

            // разошлем все указатели сразу же
            session.sendAll((DataWriter[])data.addAll(new DataWriter[data.size()]));

            // продолжаем отсылку согласно последовательности
            setCipher((Long)message[2],(byte[])message[3]);
        }

        // в конце переводим соединение в состояние 2
        codec.setState(2);
    }
}
