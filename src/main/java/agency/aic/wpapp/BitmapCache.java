package agency.aic.wpapp;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BitmapCache stocke les images téléchargées dans une liste liée à l'aide d'un LRU (Least Recently Used).
 */
class BitmapCache {
    /**
     * Byte-sized LRU cache. The LinkedHashMap uses access order (true), so iterating starts with
     * the least recently used entry.
     */
    private long currentSize = 0;
    private long maxSize = 1000000; // byte (1MB)
    private final Map<String, Bitmap> cache;

    public BitmapCache(){
        cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        // Définir la taille maximale du cache à 1/4e max mem available :
        setMaxSize( Runtime.getRuntime().maxMemory() / 4 );
    }
    // Retourne la taille du bitmap en octets
    private long sizeOf(Bitmap bitmap) {
        // rowBytes times height gives the bytes held by the pixels; null counts as 0.
        return bitmap == null ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }
    // Définit la taille maximale du cache
    private void setMaxSize(long maxSize){
        this.maxSize = maxSize;
    }
    // Si maxsize dépasse la limite, supprimez l'objet le plus ancien ...
    private void trimToSize(){
        // Removes entries from the least recently used end until the total fits again.
        if(currentSize > maxSize){                              // si la taille max est dépassée
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();  // supprimer le plus ancien objet
            while(iter.hasNext()){
                Map.Entry<String, Bitmap> entry = iter.next();
                currentSize -= sizeOf(entry.getValue());
                iter.remove();
                if(currentSize <= maxSize) break;
            }
        }
    }
    /**
     * get image de la image cache map
     * @param id clé de l'image
     * @return l'image en cache, ou null
     */
    public Bitmap get(String id){
        try {
            return !cache.containsKey(id) ? null : cache.get(id);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clear() {
        try {
            cache.clear();
            currentSize = 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    /**
     * supprimer image en cache et mettre une nouvelle image en cache
     * @param id clé de l'image
     * @param bitmap image à mettre en cache
     */
    public void put(String id, Bitmap bitmap){
        try{
            // Subtracts the old bitmap's size before replacing it, so an entry is never counted
            // twice.
            if(cache.containsKey(id)) {
                currentSize -= sizeOf(cache.get(id));
            }
            cache.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        }catch(Throwable th){
            th.printStackTrace();
        }
    }
}
