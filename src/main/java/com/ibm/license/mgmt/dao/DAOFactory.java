package com.ibm.license.mgmt.dao;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.util.HashMap;

/**
 * Caches one DAO instance per class name; addDao and getOrCreate are synchronized on this class.
 */
public class DAOFactory {

   static final String COPYRIGHT = Copyright.COPYRIGHT;

   // DAO singletons, keyed by DAO class name
   private static HashMap<String,DAO> daoSingletons = new HashMap<String,DAO>();

   /**
    * Adds an object to the DAO table.
    */
   public static synchronized void addDao(String daoName, DAO dao) {
      // Replaces any DAO already cached under this name, so later getOrCreate calls return this
      // one.
      daoSingletons.put(daoName,dao);
   }
   
   /**
    * Creates (or retrieves if exists) DAO class indicated by generic parameter. DAOFactory maintains a map,
    * so if DAO already exists it is returned. Also if <code>addDao</code> was called or this call was used to load
    * DAO, same DAO is returned. 
    * 
    * @param daoClass class of DAO to retrieve or create, as Class object
    * @return DAO class singleton
    * @throws SlmException 
    */
   public static synchronized <T extends DAO> T getOrCreate(Class<T> daoClass) throws SlmException {
      // Lookup uses the class name, so a DAO registered through addDao under that name is returned
      // instead of a new instance.
      T dao = (T) getOrCreate(daoClass.getName()) ;
      return dao;
   }

   /**
    * Returns Dao requested thru name
    * 
    * @param daoName name of requested DAO
    * @return DAO object with requested name
    * @throws SlmException 
    */
   @SuppressWarnings("unchecked")
   private static DAO getOrCreate(String daoName) throws SlmException {
      DAO dao = daoSingletons.get(daoName);
      if (dao == null) {
         try {
            Class<?> clazz = Class.forName(daoName);
            // Needs an accessible no-arg constructor; a missing, non-instantiable or non-DAO class
            // all fail with CODDB3013E.
            dao = (DAO) clazz.newInstance();
            daoSingletons.put(daoName, dao);
         } catch (ClassNotFoundException e) {
            throw new SlmException("CODDB3013E", e);
         } catch (IllegalAccessException e) {
            throw new SlmException("CODDB3013E", e);
         } catch (InstantiationException e) {
            throw new SlmException("CODDB3013E", e);
         } catch (ClassCastException e) {
            throw new SlmException("CODDB3013E", e);
         }
      }
      return dao;
   }

   public static void cleanDaoMap() {
      // Swaps in an empty map, so DAOs are created afresh on their next request.
      daoSingletons = new HashMap<String,DAO>();
   }

}
