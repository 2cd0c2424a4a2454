/*
 * Stores binary XML as fixed-size pages of BUFSIZE bytes and serves them to readers through a
 * small page cache, while newInstance picks a concrete subclass for each supported binary format.
 * The pages live behind a pluggable PagedIO backend: a memory list, a byte array, a random-access
 * file, a JDBC Blob, or an object or byte stream pair that can be backed by a PageManager. The
 * setters swap that backend, and several of them refuse while readers are registered. Readers pin
 * a page with load and release it with unload; load maps each page to one of NBUFFERS slots and
 * evicts an unpinned slot round-robin, or else the least recently used one, writing a dirty victim
 * back first. Writers append through getWriteStream or getWriteBuffer into one shared page buffer,
 * which goes to the backend each time it fills and once more on flush.
 */
package oracle.xml.shade.scalable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Vector;

import oracle.xml.shade.binxml.BinXMLException;
import oracle.xml.shade.binxml.BinXMLProcessorFactory;
import oracle.xml.shade.binxml.BinXMLProcessorImpl;
import oracle.xml.shade.binxml.BinXMLStreamImpl;
import oracle.xml.shade.comp.CXMLStream;
import oracle.xml.shade.fisupport.FIStream;
import oracle.xml.shade.parser.v2.DTD;
import oracle.xml.shade.parser.v2.XMLError;
import oracle.xml.shade.xti.XTIProcessor;

/**
 * This class provides an abstraction for any supported binary
 * representation of XML.
 */

public class BinaryStream
{
    /* Page cache related stuff */
    private byte[][]          bufArray;
    //Holds how many clients are accessing this buffer.
    private int[]             bufCount;
    /**
     * Dirty flag per slot. A dirty slot is written back through flushBuffer when load evicts it,
     * unless readOnly is set.
     */
    private boolean[]         bufUpdated;
    /**
     * The single page that WriteStream and getWriteBuffer fill. Every WriteStream of this object
     * shares it, and flushWriBuffer() replaces it with whatever array the backend returns.
     */
    private byte[]            wriBuf;
    /**
     * Maps a page id to its cache slot, or to -1 when the page is not cached. The outer index is
     * pid / 1024 and the inner one is pid & 1023, so page 2050 sits in chunk 2, entry 2. Chunks
     * are allocated on first use.
     */
    private int[][]           reversePageIds;
    /**
     * Maps a slot to the page it holds, with -1 for an empty slot; load keeps it the inverse of
     * reversePageIds.
     */
    private int[]             pageIds;
    /**
     * Count of chunk references in reversePageIds. 128 chunks of 1024 entries cover page ids below
     * 131072, and load doubles the count for larger ids.
     */
    private int               pidSize = 128;
    /**
     * Last-use stamp per slot, taken from pageTickCnt. An empty slot holds -1, so
     * getReplacementBuf2 always treats it as the oldest.
     */
    private int[]             pageTicks;
    /**
     * Increases on every load hit or fill, so a larger stamp means more recent use.
     */
    private int               pageTickCnt;
    /**
     * Round-robin cursor for getReplacementBuf1, kept within 0 to NBUFFERS - 1.
     */
    private int               pageOrderIdx;
    
    private DTD               dtd;
    private String            version;
    private String            encoding;
    private String            standalone;
    private String            systemId;

    private Vector typelist;

    /**
     * Only its size is checked here: while any reader is registered, most backend setters throw.
     */
    protected Vector          readers;
    protected boolean         writer;
    /**
     * True while wriBuf may hold bytes the backend has not received; flush() writes wriBuf only
     * when this is set.
     */
    protected boolean         updated;
    /**
     * When true, load replaces a dirty victim without writing it back.
     */
    protected boolean         readOnly = false;
    /**
     * Set once setPageManager has attached a manager to a stream or object backend. It makes
     * isSeekSupported report true and makes setInputStream cache its input at once.
     */
    private boolean           pgmSet;

    /**
     * The number of buffers in memory.
     */
    public static int                   NBUFFERS = 64;

    /**
     * The number of bytes in each buffer
     */
    public static int                   BUFSIZE = 4096;
    
    public static final String 
      BINARY_FORMAT = "oracle.xml.shade.scalable.binary_format";

    /**
     * Format names that newInstance accepts; each selects one BinaryStream subclass.
     */
    public static final String XDK_CXML = "XDK_CXML_BINARY";
    public static final String XDB_BINXML = "XDB_BINXML_BINARY";
    public static final String SUN_FI = "SUN_FASTINFOSET_BINARY";
    public static final String XDK_XTI = "XDK_XTI_BINARY"; 
    
    /**
     * Used only by setFiles to record and format its error.
     */
    XMLError err = new XMLError();

    /**
     * Compares format with equals, so a null format throws NullPointerException and any unknown
     * name throws IllegalArgumentException carrying that name. The XDB_BINXML branch goes through
     * a processor factory and returns null when the processor cannot be created.
     */
    public static BinaryStream newInstance (String format)
    {
        BinaryStream stream = null;
        if (format.equals (XDK_CXML))
          {
            stream = new CXMLStream();
          }
        else if (format.equals (XDB_BINXML))
          {
            try
              {
                BinXMLProcessorFactory factory = new BinXMLProcessorFactory();
                BinXMLProcessorImpl xmlprocessor =
                  (BinXMLProcessorImpl)factory.createProcessor();
                stream = 
                  (BinXMLStreamImpl)xmlprocessor.createBinXMLStream();
              }
            catch (BinXMLException ex)
              {
                // processor creation failure leaves the stream null
              }
          }
        else if (format.equals(SUN_FI))
          {
            stream = new FIStream();
          }
        else if(format.equals(XDK_XTI))
          {
            XTIProcessor xmlprocessor = new XTIProcessor();
            stream = xmlprocessor.createXTIStream();
          }
        else
          {
            throw new IllegalArgumentException(format);
          }

        return stream;
    }
    
    /**
     * At this level these accessors return null or false; a subclass created by newInstance can
     * override them.
     */
    public InfosetReader getInfosetReader()
    {
      return null;
    }
    
    public InfosetWriter getInfosetWriter()
    {
      return null;
    }
    
    public boolean isIndexingSupported()
    {
      return false;
    }
    
    public BinaryIndex getBinaryIndex()
    {
      return null;
    }
    
    public ContentManager getContentManager()
    {
      return null;
    }

    /**
     * Counts whole pages times page size, so a partial last page counts in full. The page count is
     * widened to long first, so an unbounded size does not overflow int.
     */
    public long getSize()
    {
      return (long)pagedio.size() * BUFSIZE;
    }
    
    /**
     * Reads the static BUFSIZE at call time, so it follows any later assignment to that field.
     */
    public int getBufferSize()
    {
      return BUFSIZE;
    }

    public void setDTD (DTD dtd)
    {
        this.dtd = dtd;
    }
    public DTD getDTD()
    {
        return this.dtd;
    }
    public void setEncoding (String encoding)
    {
        this.encoding = encoding;
    }
    public String getEncoding()
    {
        return this.encoding;
    }
    
    public void setStandalone(String  standalone)
    {
      this.standalone = standalone;
    }

    public String getStandalone()
    {
      return this.standalone;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
    
    /**
     * Returns the live Vector, so changes made by the caller are seen by this stream.
     */
    public Vector getTypeList()
    {
      return typelist;
    }

    //PagedIO related
    protected PagedIO         pagedio;
    /**
     * Reports false only for a stream or object backend with no page manager, because those
     * backends throw when asked to seek backwards. With a page manager, and for the memory, array,
     * file and Blob backends, it reports true.
     */
    public boolean isSeekSupported()
    {
      if(pgmSet==false)
      {
        if((pagedio instanceof StreamPagedIO)||
            (pagedio instanceof ObjectPagedIO))
        {
          return false;
        }
      }
      return true;
    }

    /**
     * Starts with an empty MemoryPagedIO backend and an empty cache. Only chunk 0 of
     * reversePageIds is created here and filled with -1; the other chunks are created on demand.
     * The arrays are sized from NBUFFERS and BUFSIZE as they stand at construction.
     */
    public BinaryStream()
    {
        wriBuf = new byte[BUFSIZE];

        bufArray = new byte[NBUFFERS][];
        bufCount = new int[NBUFFERS];
        bufUpdated = new boolean[NBUFFERS];
        pageIds = new int[NBUFFERS];
        reversePageIds = new int[pidSize][];
        reversePageIds[0] = new int[1024];
        for (int i = 0; i < 1024; i++)
            reversePageIds[0][i] = -1;
        pageTicks = new int[NBUFFERS];
        
        pageTickCnt = 0;
        pageOrderIdx = 0;
        for (int i = 0; i < NBUFFERS; i++)
            pageIds[i] = pageTicks[i] = -1;

        pagedio = new MemoryPagedIO();
        
        typelist = new Vector();

        readers = new Vector();
        writer = false;
        pgmSet = false;
        dtd = new DTD();
    }

    /**
     * Copies anything only when str is backed by a byte array and this backend returns an output
     * stream; the Blob backend and a stream backend with an output set can, while the memory,
     * array, file and object backends return null. The whole array is written and flushed.
     * Otherwise it returns false and writes nothing.
     */
    public boolean copyBytes(BinaryStream str) throws IOException
    {
      byte[] data = str.getByteArray();
      if (data == null)
        return false;
      
      OutputStream os = pagedio.getOutputStream();
      if (os == null)
        return false;
      
      os.write(data);
      os.flush();
      
      return true;
    }

    /**
     * Reuses an existing ObjectPagedIO, so an output and an input set by separate calls share one
     * backend; any other backend is replaced. Throws while readers are registered.
     */
    public void setObjectOutput(ObjectOutput os)
    {
      if (readers.size() > 0)
        throw new RuntimeException();

      if (!(pagedio instanceof ObjectPagedIO))
        pagedio = new ObjectPagedIO();
      ((ObjectPagedIO)pagedio).setObjectOutput(os);
    }
    
    public void setObjectInput(ObjectInput os)
    {
      if (readers.size() > 0)
        throw new RuntimeException();

      if (!(pagedio instanceof ObjectPagedIO))
        pagedio = new ObjectPagedIO();
      ((ObjectPagedIO)pagedio).setObjectInput(os);
    }

    public ObjectOutput getObjectOutput()
    {
      if(pagedio instanceof ObjectPagedIO)
        return ((ObjectPagedIO)pagedio).getObjectOutput();
      else
        return null;
    }
    
    public ObjectInput getObjectInput()
    {
      if(pagedio instanceof ObjectPagedIO)
        return ((ObjectPagedIO)pagedio).getObjectInput();
      else
        return null;
    }

    public String getVersion()
    {
        return this.version;
    }

    /**
     * Like setObjectOutput, it keeps an existing StreamPagedIO, so an input stream set earlier
     * stays attached.
     */
    public void setOutputStream(OutputStream os)
    {
      if (readers.size() > 0)
        throw new RuntimeException();

      if (!(pagedio instanceof StreamPagedIO))
        pagedio = new StreamPagedIO();
      ((StreamPagedIO)pagedio).setOutputStream(os);
      
    }

    /**
     * The page count comes from the blob's length; an SQLException while reading that length
     * surfaces as an IOException.
     */
    public void setBlob(java.sql.Blob blob) throws IOException
    {
      if (readers.size() > 0)
        throw new RuntimeException();

      pagedio = new BlobPagedIO(blob);
    }
    
    public void setFile (File file) throws IOException
    {
        if (readers.size() > 0)
            throw new RuntimeException();
        pagedio = new FilePagedIO(file);
    }
    /**
     * Always fails: it records error 36002 in err and throws a RuntimeException with that error's
     * message.
     */
    public void setFiles (File file, File file2) throws IOException
    {
      err.error0(36002, 1);
      throw  new RuntimeException(err.getMessage0(36002));
    }

    /**
     * When a page manager is already attached, readToPageManager copies the whole input into it
     * right away.
     */
    public void setInputStream (InputStream fis)
    {
        if (readers.size() > 0)
            throw new RuntimeException();
        if (!(pagedio instanceof StreamPagedIO))
            pagedio = new StreamPagedIO();
        ((StreamPagedIO)pagedio).setInputStream(fis);
        if (pgmSet)
            readToPageManager ();
    }

    /**
     * Does not check for readers. ArrayPagedIO uses the array in place, and getByteArray returns
     * that same array.
     */
    public void setByteArray (byte[] buf)
    {
        pagedio = new ArrayPagedIO(buf);
    }
    public byte[] getByteArray ()
    {
      if (pagedio instanceof ArrayPagedIO)
        return ((ArrayPagedIO) pagedio).data;
        else
        return null;
    }

    /**
     * A memory backend is first replaced by an empty stream backend, so pages written to memory
     * are dropped. The manager is attached only once, and only to a stream or object backend; for
     * a file, Blob or array backend pgmSet stays false. readToPageManager then runs, and it caches
     * input only for a stream backend that has both a manager and an input.
     */
    public void setPageManager (PageManager pgm)
    {
        if (pagedio instanceof MemoryPagedIO)
            pagedio = new StreamPagedIO();

        if (pgmSet == false)
          {
            if ((pagedio instanceof StreamPagedIO)
                  || (pagedio instanceof ObjectPagedIO))
              {
                if (pagedio instanceof StreamPagedIO)
                  ((StreamPagedIO)pagedio).setPageManager(pgm);
                else
                  ((ObjectPagedIO)pagedio).setPageManager(pgm);
                pgmSet = true;
              }
          }
        readToPageManager ();
    }

    /**
     * An IOException while caching is rethrown wrapped in a RuntimeException.
     */
    public void readToPageManager ()
    {
        // Object-backed IO pulls its pages lazily, so only stream IO is cached here.
        if (!pgmSet || !(pagedio instanceof StreamPagedIO))
            return;
        try
          {
            ((StreamPagedIO)pagedio).cacheBinary();
          }
        catch (IOException e)
          {
            throw new RuntimeException(e);
          }
    }

    /**
     * Forgets every cached page without writing dirty pages back and without taking the bufArray
     * lock; pin counts in bufCount keep their values. pid >> 10 is the chunk index, the same as
     * pid / 1024 for a non-negative id.
     */
    public void resetBuffer()
    {
        for (int i = 0; i < NBUFFERS; i++)
          {
            int pid = pageIds[i];
            if (pid < 0)
                continue;
            bufArray[i] = null;
            bufUpdated[i] = false;
            pageTicks[i] = -1;
            pageIds[i] = -1;
            reversePageIds[pid >> 10][pid & 1023] = -1;
          }
    }
    
    /**
     * Scans slots from pageOrderIdx for one with no pins, moving the cursor past each slot it
     * checks, so the next call starts after the slot returned. If a full circle finds every slot
     * pinned, it falls back to the least recently used slot.
     */
    int getReplacementBuf1()
    {
        int oi = pageOrderIdx;
        do
          {
            int idx = pageOrderIdx;
            // Masking with NBUFFERS - 1 wraps only when NBUFFERS is a power of two; with 64 slots,
            // slot 63 wraps to 0.
            pageOrderIdx = (pageOrderIdx + 1) & (NBUFFERS - 1);
            if (bufCount[idx] == 0)
                return idx;
          }
        while (pageOrderIdx != oi);

        return getReplacementBuf2 ();
    }
    
    /**
     * Picks the slot whose stamp is smallest and below pageTickCnt, and ignores pins, so the slot
     * it picks can still be in use. It returns -1 only when no stamp is below the counter. For
     * example, stamps {5, 3, 9} with a counter of 9 pick slot 1.
     */
    int getReplacementBuf2()
    {
        int mint = pageTickCnt;
        int minbuf = -1;

	for (int i = 0; i < NBUFFERS; ++i)
          {
            if (pageTicks[i] < mint)
              {
                minbuf = i;
                mint = pageTicks[i];
              }
          }
        return minbuf;
    }
    
    /**
     * Returns the cached slot for pid, or -1. A lookup in an unseen range allocates that range's
     * 1024-entry chunk. pid / 1024 must be below pidSize, and load ensures this by growing the
     * table first.
     */
    int getBufferId(int pid)
    {
        int idx = pid / 1024;
        if (reversePageIds[idx] == null)
          {
            reversePageIds[idx] = new int[1024];
            for (int i = 0; i < 1024; i++)
                reversePageIds[idx][i] = -1;
          }
        return reversePageIds[idx][pid & 1023];
    }
    
    /**
     * Stores a slot for pid, creating the chunk on demand in the same way as getBufferId.
     */
    void setBufferId(int pid, int bufId)
    {
        int idx = pid / 1024;
        if (reversePageIds[idx] == null)
          {
            reversePageIds[idx] = new int[1024];
            for (int i = 0; i < 1024; i++)
                reversePageIds[idx][i] = -1;
          }
        reversePageIds[idx][pid & 1023] = bufId;
    }

    /**
     * Loads a page of the default BUFSIZE length.
     */
    public byte[] load(int pageId, boolean isUpdated)
    {
      return this.load(pageId, BUFSIZE, isUpdated);     
    }
    
    /**
     * Returns the array for pageId and adds one pin, so each call should be matched by an unload
     * with the same array. On a hit, bufSize is ignored and the cached array is returned as it is.
     */
    public byte[] load(int pageId, int bufSize, boolean isUpdated)
    {
        synchronized(bufArray)
        {
          // Grows the chunk table by doubling pidSize until it exceeds pageId / 1024. For example,
          // pageId 140000 falls in chunk 136, so pidSize goes from 128 to 256. Old chunk
          // references are copied, and the new ones stay null until first used.
          if (pageId >= pidSize * 1024)
          {
            int oldPidSize = pidSize;
            int pid = pageId / 1024;
            while (pid >= pidSize)
              pidSize *= 2;
            int[][] tmp = reversePageIds;
            reversePageIds = new int[pidSize][];
            System
                  .arraycopy(tmp, 0, reversePageIds, 0, oldPidSize);
          }

          try
          {
            int bufId = getBufferId(pageId);
            if (bufId != -1)
            {
              // Hit: refreshes the slot's stamp and adds a pin.
              pageTicks[bufId] = ++pageTickCnt;
              bufCount[bufId] = bufCount[bufId] + 1;
              return bufArray[bufId];
            }
            bufId = getReplacementBuf1();

            // Writes the victim's old page back before the slot is reused. pageIds[bufId] still
            // names that old page at this point, so this write must come before pageIds is
            // updated.
            if (!this.readOnly && bufArray[bufId] != null && bufUpdated[bufId])
            {
              flushBuffer(bufArray[bufId], pageIds[bufId], 
                  bufArray[bufId].length);
            }

            // Allocates a fresh array when the slot is empty or its old array is still pinned, so
            // earlier holders keep their bytes; an unpinned old array is reused.
            bufArray[bufId] = bufArray[bufId] == null || bufCount[bufId] > 0 ?
                    new byte[bufSize] : bufArray[bufId];
            
            // A plain read must name a page the backend already holds, and only an update may go
            // past the end. Stream and object backends report Integer.MAX_VALUE while their input
            // is open, so this check always passes for them.
            if(!isUpdated)
            {
              if (pageId >= pagedio.size())
                throw new IllegalArgumentException("Invalid Page IO size!!!");
            }
                        
            byte[] tmpbuf = bufArray[bufId];

            int opid = pageIds[bufId];

            // Unmaps the slot's previous page before mapping the new one, so each page maps to at
            // most one slot.
            if (opid != -1)
              reversePageIds[opid >> 10][opid & 1023] = -1;
            reversePageIds[pageId >> 10][pageId & 1023] = bufId;

            pageIds[bufId] = pageId;
            pageTicks[bufId] = ++pageTickCnt;
            // The pin count restarts at 1. Pins still held on the evicted page are no longer
            // counted, and unload ignores them because their array no longer matches this slot.
            bufCount[bufId] = 1;
            
            if(isUpdated)
              bufUpdated[bufId] = true;
            else
              bufUpdated[bufId] = false;

            // Reads only pages the backend already holds; for a page past the end the array keeps
            // its current contents.
            if(pageId < pagedio.size())
            {
              pagedio.seek(pageId);
              pagedio.read(tmpbuf);
            }
            return tmpbuf;
          } 
          catch (IOException io)
          {
            throw new RuntimeException(io);
          }
        }
    }
    
    /**
     * Removes one pin only when buf is the array currently cached for pageId. An array from an
     * evicted page, or a page that is not cached, leaves all counts as they are. isUpdated is not
     * consulted.
     */
    public void unload(int pageId, boolean isUpdated, byte[] buf) 
    {
        synchronized(bufArray)
        {
          int bufId = getBufferId(pageId);
          if (bufId < 0 || bufArray[bufId] == buf)
          {
            if (bufId >= 0)
               bufCount[bufId] --;
          }
        }
    }

    /**
     * Hands out the shared page so the caller can fill it directly, and sets updated so flush()
     * writes the whole page.
     */
    public byte[] getWriteBuffer()
    {
        updated = true;
        return wriBuf;
    }

    /**
     * Each call returns a new stream starting at position 0, but all of them write into the same
     * wriBuf, so two open streams overwrite each other's bytes.
     */
    public OutputStream getWriteStream()
    {
        updated = true;
        return new WriteStream();
    }

    /**
     * A full buffer goes to the backend only when the next byte arrives, so an exactly full final
     * page goes out from flush with length BUFSIZE. For example, at position 4000 a 200-byte write
     * copies 96 bytes, hands the full page over, then copies the remaining 104 bytes to the start
     * of wriBuf.
     */
    class WriteStream extends OutputStream
    {
      public WriteStream()
      {
        index = 0;
      }

      /**
       * The local index walks the source array, while this.index is the write position inside
       * wriBuf.
       */
      public void write(byte[] buf) throws IOException
      {
        int len = buf.length;
        int index = 0;
        while (len > 0)
        {
          if (this.index == BUFSIZE)
          {
            flushWriBuffer();
            this.index = 0;
          }

          int slen = BUFSIZE - this.index;
          slen = slen > len ? len : slen;
          len -= slen;
          System.arraycopy(buf, index, wriBuf, this.index, slen);
          this.index += slen;
          index += slen;
        }
      }

      public void write(byte[] buf, int offset, int len) throws IOException
      {
        int index = offset;
        while (len > 0)
        {
          if (this.index == BUFSIZE)
          {
            flushWriBuffer();
            this.index = 0;
          }

          int slen = BUFSIZE - this.index;
          slen = slen > len ? len : slen;
          len -= slen;
          System.arraycopy(buf, index, wriBuf, this.index, slen);
          this.index += slen;
          index += slen;
        }
      }

      public void write(int b) throws IOException
      {
        if (index == BUFSIZE)
          {
            flushWriBuffer();
            index = 0;
          }
        wriBuf[index ++] = (byte) b;
      }

      /**
       * Hands the filled part over as a partial page and clears updated. The position is left as
       * it is, and the backend's own flush is not called.
       */
      public void flush() throws IOException
      {
        flushWriBuffer(index);
      }


      /**
       * Position of the next byte in wriBuf; it equals BUFSIZE when the page is full but not yet
       * handed over.
       */
      int index;
    }

    /*
     * Writes every updated page held in memory back through the paged IO.
     */
    protected void flushAllPagesInMemory() throws IOException
    {
      synchronized(bufArray)
      {
        for (int i = 0; i < NBUFFERS; i++)
        {
          // Dirty flags stay set after the write, so a later eviction writes the page again.
          if (bufUpdated[i])
          {
            flushBuffer(bufArray[i], pageIds[i], bufArray[i].length);
          }
        }
      }
    }

    /**
     * Appends wriBuf as one full page and keeps the array the backend returns; each backend shown
     * returns the array it was given. updated stays set.
     */
    public void flushWriBuffer() throws IOException
    {
        wriBuf = pagedio.write(wriBuf);
    }

    /**
     * Appends the first len bytes as a partial final page and clears updated.
     */
    public void flushWriBuffer(int len) throws IOException
    {
      pagedio.write(wriBuf, len);
      updated = false;
    }

    public void flushBuffer(byte[] buf, int pagenum) throws IOException
    {
      pagedio.write(buf, pagenum);
      updated = false;
    }

    /**
     * Writes a cached page back at its page position. It also clears updated, which otherwise
     * tracks wriBuf.
     */
    public void flushBuffer(byte[] buf, int pagenum, int size) 
        throws IOException
    {
      pagedio.write(buf, pagenum, size);
      updated = false;
    }

    /**
     * Appends the whole wriBuf as a full page when updated is set, then flushes the backend. After
     * flushWriBuffer(len) has cleared updated, this only flushes the backend.
     */
    public void flush() throws IOException
    {
        if (updated)
            pagedio.write(wriBuf);
        updated = false;
        pagedio.flush();
    }

    /**
     * Moves the backend's read position to page 0. A stream or object backend without a page
     * manager throws here once any page has been read.
     */
    public void reset()
    {
      synchronized(bufArray)
      {
        pagedio.seek(0);
      }
    }

    public void setSystemId(String systemid)
    {
      this.systemId = systemid;
     }
    
    public String getSystemId()
    {
      return this.systemId;
    }
    
    /**
     * Releases the backend. Stream and object backends delete their cached pages from the page
     * manager but keep their streams open; closeAll closes those streams as well.
     */
    public void close()
    {
      synchronized(bufArray)
      {
        try
        { 
          pagedio.close();
        }
        catch(IOException ex)
        {
          throw new RuntimeException(ex);
        }
      }
    }

    public void closeAll() throws IOException
    {
      synchronized(bufArray)
      {
        pagedio.closeAll();
      }
    }

    /**
     * Every position is a page index of BUFSIZE bytes, and size() counts pages. write(buf) and
     * write(buf, len) append a full or partial page at the current position, while the
     * three-argument write targets a given page.
     */
    public static interface PagedIO
    {
      public int read (byte[] buf) throws IOException;
      public byte[] write (byte[] buf) throws IOException;
      public void write (byte[] buf, int len) throws IOException;
      public void write (byte[] buf, int pageid, int len) throws IOException;
      public OutputStream getOutputStream() throws IOException;
      public void seek (int pos);
      public int size ();
      public void flush();
      public void close() throws IOException;
      public void closeAll() throws IOException;
    }

    /**
     * RandomAccessFile mode "rw" creates the file if it does not exist. sz counts pages and rounds
     * a partial last page up.
     */
    public static class FilePagedIO implements PagedIO
    {
      RandomAccessFile file;
      int sz;
      int offset;

      public FilePagedIO (File file) throws IOException
      {
        this.file = new RandomAccessFile(file, "rw");
        long length = this.file.length();
        sz = (int)(length / BinaryStream.BUFSIZE);
        // The mask works as a remainder only because BUFSIZE is a power of two. A 10000-byte file
        // holds 2 full pages plus 1808 bytes, so sz is 3.
        if ((length & (BinaryStream.BUFSIZE-1)) != 0) sz++;
      }

      public void close() throws IOException
      {
        file.close();
      }

      public void closeAll() throws IOException
      {
        file.close();
      }

      public OutputStream getOutputStream() throws IOException
      {
        return null;
      }

      /**
       * Widening to long before multiplying keeps the byte offset correct for page numbers whose
       * product would overflow an int.
       */
      public void seek(int offset)
      {
        try
          {
            this.offset = offset;
            file.seek((long)offset * BinaryStream.BUFSIZE);
          }
        catch (IOException ex)
          {
            RuntimeException e = new RuntimeException(ex.getMessage());
            e.initCause(ex);
            throw e;
          }
      }

      public int size()
      {
        return sz;
      }

      /**
       * Loops because RandomAccessFile.read can return fewer bytes than asked. It returns the
       * count read, which is less than buf.length on the last page and 0 at the end.
       */
      public int read (byte[] buf) throws IOException
      {
        int off = 0;
        int len = buf.length;
        while (len != 0)
          {
            int ret = file.read(buf, off, len);
            if (ret == -1)
              break;
            len -= ret;
            off += ret;
          }
        return off;
      }
      
      /**
       * Appends at the file pointer and counts a new page only when offset equals sz, that is when
       * positioned just past the last page. offset then moves along, so consecutive appends keep
       * counting.
       */
      public byte[] write (byte[] buf) throws IOException
      {
        file.write(buf);
        if (offset == sz)
          {
            offset++;
            sz++;
          }
        return buf;
      }

      public void write(byte[] buf, int len) throws IOException
      {
        file.write(buf, 0, len);
        if (offset == sz)
          {
            offset++;
            sz++;
          }
      }

      public void write (byte[] buf, int pagenum, int size) 
          throws IOException
      {
        // When the page starts at or past the end, the file is first extended to one byte past the
        // page start; sz is then recomputed from the new length. For example, writing page 5 of an
        // 8192-byte file sets the length to 20481 before the write.
        long loc = (long)pagenum * (long)BinaryStream.BUFSIZE;
        if (loc >= file.length()) file.setLength(loc + 1);
        file.seek(loc);
        file.write(buf, 0, size);
        long len = file.length();
        sz = (int)(len / BinaryStream.BUFSIZE);
        if ((len & (BinaryStream.BUFSIZE-1)) != 0) sz++;
      }

      public void flush()
      {
      }
    }

    /**
     * Reads fetch each page with getBytes. Writes go through one binary stream that is opened on
     * first use and stays open until close.
     */
    static class BlobPagedIO implements PagedIO
    {
      java.sql.Blob blob;
      java.io.OutputStream os;
      int offset;
      int sz;
      
      BlobPagedIO (java.sql.Blob b) throws IOException
      {
        try
          {
            blob = b;
            long bloblen = blob.length();
            sz = (int)(bloblen / BinaryStream.BUFSIZE);
            if ((bloblen % BinaryStream.BUFSIZE) != 0) sz++;
          }
        catch(java.sql.SQLException ex)
          {
            IOException e = new IOException(ex.getMessage());
            e.initCause(ex);
            throw e;
        }
      }

      public void close() throws IOException
      {
        if (os != null)
          os.close();
        os = null;
      }

      public void closeAll() throws IOException
      {
        close();
      }

      public OutputStream getOutputStream() throws IOException
      {
        if (os == null)
          try
            {
             os = blob.setBinaryStream(0);
            }
          catch (java.sql.SQLException s)
            {
              IOException e = new IOException(s.getMessage());
              e.initCause(s);
              throw e;
            }
        return os;
      }

      public void seek(int offset)
      {
        this.offset = offset;
      }

      public int size()
      {
        return sz;
      }

      /**
       * Each read advances offset by one page, so consecutive reads walk forward. The last page is
       * trimmed to the blob's end, and getBytes positions start at 1. For a 10000-byte blob (3
       * pages), reading page 2 starts at byte 8192 and copies 1808 bytes.
       */
      public int read (byte[] buf) throws IOException
      {
        try
          {
            int off = offset * BUFSIZE;
            int sz = buf.length;
            if(offset == this.sz - 1)
            {
              int lastBufSize = (int)blob.length();
              if(off + sz > lastBufSize)
                sz = lastBufSize - off;              
            }
            byte[] b = blob.getBytes(off + 1, sz);
            System.arraycopy(b, 0, buf, 0, sz);
            offset++;
            return sz;
          }
        catch (java.sql.SQLException ex)
          {
            IOException e = new IOException(ex.getMessage());
            e.initCause(ex);
            throw e;
          }
      }

      /**
       * Copies exactly BUFSIZE bytes one at a time, so buf must hold a full page; sz grows by one
       * page.
       */
      public byte[] write (byte[] buf) throws IOException
      {
        if (os == null)
          try
            {
              os = blob.setBinaryStream(0);
            }
          catch (java.sql.SQLException ex)
            {
              IOException e = new IOException(ex.getMessage());
              e.initCause(ex);
              throw e;
            }

        for (int i = 0; i < BUFSIZE; i++)
          os.write(buf[i]);
        sz ++;
        return buf;
      }

      /**
       * A partial write also counts as one more page in sz.
       */
      public void write (byte[] buf, int len) throws IOException
      {
        if (os == null)
          try
            {
              os = blob.setBinaryStream(0);
            }
          catch (java.sql.SQLException ex)
            {
              IOException e = new IOException(ex.getMessage());
              e.initCause(ex);
              throw e;
            }

        for (int i = 0; i < len; i++)
          os.write(buf[i]);
        sz ++;
      }

      public void write (byte[] buf, int pagenum, int size) throws IOException
      {
        if (os == null)
          try
          {
            // Opens the stream at the page's byte offset (Blob positions start at 1) only when none
            // is open. Otherwise bytes continue from the current stream position.
            os = blob.setBinaryStream(pagenum * BUFSIZE + 1);
          }
          catch (java.sql.SQLException ex)
          {
            IOException e = new IOException(ex.getMessage());
            e.initCause(ex);
            throw e;
          }

        for (int i = 0; i < size; i++)
          os.write(buf[i]);
      }

      public void flush()
      {
        try
          {
            if (os != null) os.flush();
          }
        catch (IOException ex)
          {
            throw new RuntimeException(ex);
          }
      }
    }

    /**
     * Keeps each page as its own array in a list indexed by page id; seek sets the page the next
     * read starts from.
     */
    static class MemoryPagedIO implements PagedIO
    {
      ArrayList buffers = new ArrayList();
      int seekBuf;

      public void close() throws IOException
      {
      }

      public void closeAll() throws IOException
      {
      }

      public OutputStream getOutputStream() throws IOException
      {
        return null;
      }

      public void seek(int pos)
      {
        this.seekBuf = pos;
      }

      public int size()
      {
        return buffers.size();
      }

      /**
       * Copies whole pages until buf.length is covered, so buf.length must be a multiple of
       * BUFSIZE and every page it reaches must exist and be non-null. Returns the number of bytes
       * copied.
       */
      public int read (byte[] buf) throws IOException
      {
        if (buffers == null)
          return -1;
        int len = buf.length;
        int ret = 0;
        while (len > 0)
          {
            System.arraycopy((byte[])buffers.get(seekBuf), 0, buf, ret, BUFSIZE);
            seekBuf++;
            len -= BUFSIZE;
            ret += BUFSIZE;
          }
        return ret;
      }

      /**
       * Stores a copy, so the caller can keep filling and reusing buf.
       */
      public byte[] write (byte[] buf) throws IOException
      {
        byte[] lbuf = new byte[BUFSIZE];
        System.arraycopy(buf, 0, lbuf, 0, BUFSIZE);
        buffers.add(lbuf);
        return buf;
      }

      /**
       * The stored page is always BUFSIZE long, and bytes past len stay zero.
       */
      public void write (byte[] buf, int len) throws IOException
      {
        byte[] lbuf = new byte[BUFSIZE];
        System.arraycopy(buf, 0, lbuf, 0, len);
        buffers.add(lbuf);
      }

      /**
       * Splits size into whole pages and copies BUFSIZE bytes for each, so buf must cover size
       * rounded up to a whole page.
       */
      public void write (byte[] buf, int pagenum, int size) 
          throws IOException
      {
        byte[] locbuf = null;
        int index = 0;
        while (size > 0)
          {
            locbuf = new byte[BUFSIZE];
            System.arraycopy(buf, index, locbuf, 0, BUFSIZE);
            index += BUFSIZE;
            size -= BUFSIZE;

            // Gaps are filled with null. With 2 pages stored, writing page 4 adds nulls at 2 and 3
            // and then the page at 4.
            if (buffers.size() <= pagenum)
              {
                while (buffers.size() < pagenum)
                  buffers.add(null);
                buffers.add(locbuf);
              }
            else
              {
                buffers.set(pagenum, locbuf);
              }
            pagenum++;
          }
      }

      public void flush()
      {
      }
    }

    /**
     * Wraps the caller's array without copying, with separate read and write positions. Writes
     * never grow the array, so writing past its end throws IndexOutOfBoundsException from
     * System.arraycopy.
     */
    static class ArrayPagedIO implements PagedIO
    {
      byte[] data;
      int readPos = 0, wriPos = 0;
      int size;
      
      ArrayPagedIO (byte[] data)
      {
        this.data = data;
        // Rounds a partial last page up: 10000 bytes make 3 pages.
        this.size = this.data.length / BUFSIZE;
        if (this.data.length % BUFSIZE != 0)
            this.size ++;
      }

      public void close() throws IOException
      {
      }

      public void closeAll() throws IOException
      {
      }

      public OutputStream getOutputStream() throws IOException
      {
        return null;
      }

      public void seek(int pos)
      {
        this.readPos = pos * BUFSIZE;
      }

      public int size()
      {
        return this.size;
      }

      /**
       * Returns -1 past the end, and a count below BUFSIZE for a short last page.
       */
      public int read (byte[] buf) throws IOException
      {
        if (data == null || readPos >= data.length)
          return -1;

        int len = BUFSIZE;
        if (readPos + BUFSIZE > data.length)
            len = data.length - readPos;
        System.arraycopy(data, readPos, buf, 0, len);
        readPos += len;
        return len;
      }
      
      /**
       * Always copies a full BUFSIZE bytes from buf.
       */
      public byte[] write (byte[] buf) throws IOException
      {
        System.arraycopy(buf, 0, data, wriPos, BUFSIZE);
        wriPos += BUFSIZE;
        return buf;
      }

      public void write (byte[] buf, int len) throws IOException
      {
        System.arraycopy(buf, 0, data, wriPos, len);
        wriPos += len;
      }

      public void write (byte[] buf, int pagenum, int size) 
          throws IOException
      {
        // Writes at the page's byte offset and does not move wriPos.
        System.arraycopy(buf, 0, data, pagenum * BUFSIZE, size);
      }

      public void flush()
      {
      }
    }

    /**
     * Reads pages in order from an ObjectInput. With a PageManager, each page read or written is
     * also stored there and its id recorded in pageIdList at that page's index, which lets earlier
     * pages be read again. Without a manager, only forward reads work.
     */
    static class ObjectPagedIO implements PagedIO
    {
      ObjectOutput oos;
      ObjectInput ois;
      PageManager pageMgr;
      ArrayList pageIdList;
      /**
       * Number of pages already pulled from the input.
       */
      int streamPos;
      /**
       * Index of the next page read will serve.
       */
      int seekPos;

      public void setObjectOutput(ObjectOutput os)
      {
        this.oos = os;
      }

      public void setObjectInput(ObjectInput is)
      {
        this.ois = is;
      }

      public ObjectOutput getObjectOutput()
      {
        return this.oos;
      }
      
      public ObjectInput getObjectInput()
      {
        return this.ois;
      }

      public OutputStream getOutputStream() throws IOException
      {
        return null;
      }

      /**
       * Each call starts a new, empty id list.
       */
      public void setPageManager(PageManager pgm)
      {
        this.pageMgr = pgm;
        pageIdList = new ArrayList();
      }

      /**
       * Pulls pages from the input until the requested page arrives, storing each one on the way;
       * pages already pulled come from the manager. For example, with streamPos 1 and seekPos 3,
       * pages 1 and 2 are read and stored, then page 3 is read, stored and returned.
       */
      public int read (byte[] buf) throws IOException
      {
        while (seekPos >= streamPos && ois != null)
        {
          int len = BUFSIZE;
          int off = 0;
          while (len != 0)
          {
            int ret = ois.read(buf, off, len);
            if (ret == -1)
              break;
            len -= ret;
            off += ret;
          }
          
          streamPos++;

          if (pageMgr != null)
          {
            PageManager.PageId pid = pageMgr.writePage(buf, 0, off);
            pageIdList.add(pid);
          }

          // Returns the bytes actually read: fewer than BUFSIZE for the final page, and 0 at the
          // end of the input.
          if (seekPos == streamPos - 1)
          {
            seekPos ++;
            return off;
          }
        }
        // The page was pulled earlier, so it comes from the manager, and a full BUFSIZE is
        // reported whatever the page's real length.
        PageManager.PageId pid = (PageManager.PageId)pageIdList.get(seekPos);
        pageMgr.readPage(pid, buf, 0);
        seekPos ++;
        return BUFSIZE;
      }
   
      /**
       * Sends the page to the output if one is set and stores it in the manager if one is set;
       * either, both or neither may apply.
       */
      public byte[] write (byte[] buf) throws IOException
      {
        if (oos != null)
          oos.write(buf);

        if (pageMgr != null)
        {
          PageManager.PageId pid = pageMgr.writePage(buf, 0, BUFSIZE);
          pageIdList.add(pid);
        }
        return buf;
      }
   
      public void write (byte[] buf, int len) throws IOException
      {
        if (oos != null)
          oos.write(buf, 0, len);

        if (pageMgr != null)
        {
          PageManager.PageId pid = pageMgr.writePage(buf, 0, len);
          pageIdList.add(pid);
        }
      }
   
      public void write (byte[] buf, int pagenum, int size) throws IOException
      {
      }
   
      /**
       * Without a manager, a backward seek throws; a forward seek is served later by read skipping
       * pages.
       */
      public void seek(int pos)
      {
        if (pageMgr == null)
          if (pos < streamPos)
            throw new RuntimeException("Seek not supported");
        seekPos = pos;
      }

      /**
       * Reports Integer.MAX_VALUE while the input is open because its length is unknown; after
       * that it reports the pages stored in the manager, or 0.
       */
      public int size()
      {
        if (ois != null)
          return Integer.MAX_VALUE;
        
        if (pageMgr != null) 
          return pageIdList.size();
      
        return 0;
      }

      public void flush()
      {
        try
          {
            if (oos != null) oos.flush();
          }
        catch (IOException ex)
          {
            throw new RuntimeException(ex);
          }
      }
      
      /**
       * Deletes the stored pages from the manager, newest first, leaving the list empty; the
       * streams stay open.
       */
      public void close() throws IOException
      {
        if (pageMgr == null)
          return;

        for (int i = pageIdList.size() - 1; i >= 0; i--)
            pageMgr.deletePage((PageManager.PageId)pageIdList.remove(i));
      }
      
      /**
       * Deletes the stored pages first, then closes both streams.
       */
      public void closeAll() throws IOException
      {
        close();
        
        if (ois != null) ois.close();
        if (oos != null) oos.close();
      }
    }

    /**
     * Works the same way as ObjectPagedIO over a plain InputStream and OutputStream. It adds
     * cacheBinary to pull all input up front, and getOutputStream exposes the output for
     * copyBytes.
     */
    public static class StreamPagedIO implements PagedIO
    {
      OutputStream oos;
      InputStream ois;
      PageManager pageMgr;
      ArrayList pageIdList;
      int streamPos;
      int seekPos;

      public void setOutputStream(OutputStream os)
      {
        this.oos = os;
      }

      public void setInputStream(InputStream is)
      {
        this.ois = is;
      }

      public void setPageManager(PageManager pgm)
      {
        this.pageMgr = pgm;
        pageIdList = new ArrayList();
      }

      // Copies the whole input stream into the page manager, then closes it.
      void cacheBinary() throws IOException
      {
        if (pageMgr == null || ois == null)
          return;

        byte[] buf = new byte[BUFSIZE];
        boolean eofReached = false;
        // Each pass stores one page, including the final short one, so when the input length is a
        // multiple of BUFSIZE the last stored page is empty. Once the input is closed and set to
        // null, size() reports the stored pages and read serves only from the manager.
        while (eofReached == false)
          {
            int len = BUFSIZE;
            int off = 0;

            while (len != 0)
              {
                int ret = ois.read(buf, off, len);
                if (ret == -1)
                  {
                    eofReached = true;
                    break;
                  }
                len -= ret;
                off += ret;
              }
            streamPos++;           
            PageManager.PageId pid = pageMgr.writePage(buf, 0, off);
            pageIdList.add(pid);         
          }
        ois.close(); 
        ois = null;
      }

      public OutputStream getOutputStream() throws IOException
      {
        return oos;
      }

      /**
       * Follows the same pull-then-cache steps as ObjectPagedIO.read: pages are read in order up
       * to the requested one, and pages already pulled come from the manager.
       */
      public int read (byte[] buf) throws IOException
      {
        while (seekPos >= streamPos && ois != null)
          {
            int len = BUFSIZE;
            int off = 0;
            while (len != 0)
              {
                int ret = ois.read(buf, off, len);
                if (ret == -1)
                  break;
                len -= ret;
                off += ret;
              }
            streamPos++;
            if (pageMgr != null) {
                PageManager.PageId pid = pageMgr.writePage(buf, 0, off);
                pageIdList.add(pid);
            }

            if (seekPos == streamPos - 1)
              {
                seekPos ++;
                return off;
              }
          }
        PageManager.PageId pid = (PageManager.PageId)pageIdList.get(seekPos);
        pageMgr.readPage(pid, buf, 0);
        seekPos ++;
        return BUFSIZE;
      }
   
      public byte[] write (byte[] buf) throws IOException
      {
        if (oos != null)
          oos.write(buf);

        if (pageMgr != null)
          {
            PageManager.PageId pid = pageMgr.writePage(buf, 0, BUFSIZE);
            pageIdList.add(pid);
          }
        return buf;
      }
   
      public void write (byte[] buf, int len) throws IOException
      {
        if (oos != null)
          oos.write(buf, 0, len);

        if (pageMgr != null)
          {
            PageManager.PageId pid = pageMgr.writePage(buf, 0, len);
            pageIdList.add(pid);
          }
      }
   
      public void write (byte[] buf, int pagenum, int size) throws IOException
      {
      }
   
      /**
       * Without a manager, a backward seek throws; with one, any page already stored can be read
       * again.
       */
      public void seek(int pos)
      {
        if (pageMgr == null)
          if (pos < streamPos)
            throw new RuntimeException("Seek not supported");
        seekPos = pos;
      }

      /**
       * Integer.MAX_VALUE while the input is open, so load accepts any page id; after cacheBinary
       * it is the count of stored pages.
       */
      public int size()
      {
        if (ois != null)
          return Integer.MAX_VALUE;
        
        if (pageMgr != null) 
          return pageIdList.size();
        
        return 0;
      }

      public void flush()
      {
        try
          {
            if (oos != null) oos.flush();
          }
        catch (IOException ex)
          {
            throw new RuntimeException(ex);
          }
      }
      
      /**
       * Deletes the stored pages from the manager, newest first; closeAll also closes the streams.
       */
      public void close() throws IOException
      {
        if(pageMgr == null)
          return;
        
        for(int i = pageIdList.size() - 1; i >= 0; i--)
            pageMgr.deletePage((PageManager.PageId)pageIdList.remove(i));
      }
      
      public void closeAll() throws IOException
      {
        close();
        
        if (ois != null) ois.close();
        if (oos != null) oos.close();
      }
    }
}
