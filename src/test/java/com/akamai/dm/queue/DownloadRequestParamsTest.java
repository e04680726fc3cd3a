package com.akamai.dm.queue;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.akamai.dm.TestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DownloadRequestParamsTest
{
   @BeforeAll
   static void home() throws Exception
   {
      TestSupport.freshHome();
   }

   static String autoTarget(String url)
   {
      DownloadRequestParams req = new DownloadRequestParams(url, true);
      req.setTargetParameters("Auto");
      return req.getTargetView();
   }

   @Test
   void autoTargetKeepsTheFileSuffix()
   {
      assertTrue(autoTarget("http://h/a.zip").endsWith(".zip"), autoTarget("http://h/a.zip"));
      assertTrue(autoTarget("http://h/docs/report.pdf").endsWith(".pdf"));
      assertTrue(autoTarget("http://h/get?id=3&fileExt=.iso").endsWith(".iso"));
   }
}
