package com.zalrotro.tutu

object TerminosTexto {
    const val TEXTO = "\nTÉRMINOS Y CONDICIONES DE USO PARA CHOFERES - TUTU \n" +
        "1. TUTU es una plataforma tecnológica que facilita el contacto entre choferes y clientes. TUTU no presta servicios de transporte, no fija tarifas, no cobra el viaje ni forma parte del contrato de transporte celebrado entre el chofer y el cliente. El precio y las condiciones del servicio son acordados exclusivamente entre ambas partes. \n" +
        "2. El chofer declara que toda la información y documentación proporcionada (identidad, fotografía, licencia de conducir, datos del vehículo y demás documentación requerida) es verdadera, completa y se encuentra vigente. Asimismo, autoriza a TUTU a mostrar al cliente su nombre, fotografía y datos del vehículo exclusivamente con la finalidad de identificar al chofer asignado al servicio. \n" +
        "3. El chofer es el único responsable de mantener vigente toda la documentación exigida por la normativa aplicable para prestar el servicio, incluyendo, entre otros, licencia de conducir, seguro obligatorio, VTV/RTO y cualquier otra habilitación requerida por las autoridades competentes. \n" +
        "4. El chofer declara que presta los servicios bajo su exclusiva responsabilidad y asume íntegramente las consecuencias derivadas de su actividad. Será el único responsable por los daños, perjuicios, lesiones, accidentes o cualquier otro hecho que pudiera ocasionar a pasajeros, terceros, bienes públicos o privados durante la prestación del servicio, comprometiéndose a mantener indemne a TUTU frente a cualquier reclamo relacionado con dichos hechos, en la medida permitida por la legislación aplicable. \n" +
        "5. El chofer será responsable del estado mecánico, de seguridad y de higiene del vehículo utilizado para prestar el servicio, debiendo mantenerlo en condiciones aptas para circular conforme a la normativa vigente. \n" +
        "6. TUTU podrá suspender, restringir o dar de baja la cuenta del chofer, de manera temporal o definitiva, cuando existan denuncias fundadas, incumplimientos de estos términos, documentación vencida, uso indebido de la plataforma o cualquier conducta que afecte la seguridad, el funcionamiento del servicio o la confianza de los usuarios. \n" +
        "7. El uso de la plataforma implica la aceptación plena de los presentes Términos y Condiciones. (Texto provisorio sujeto a revisión legal definitiva.) \"\"\"\n" +
        "(Texto provisorio - pendiente de revisión legal definitiva.)\n"
}
