package com.velnenor.xperiatransfermobile.content.sender.extraction.pim;
